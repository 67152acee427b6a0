/*
 * Records an ad skip with request, slot, ad and type identifiers, an optional trace and the shown
 * duration. The superclass gets these values as a text list built by eventIdFields. buildPayload
 * writes them through the inherited putCommonAd and then adds shown_duration.
 */
package com.drarelia.analyticssdk.entity;

import com.drarelia.analyticssdk.enums.EventType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告跳过事件
 */
public class AdSkipEvent extends AdSdkBaseEvent {
    private final String requestId;
    private final String adSlotKey;
    private final String adId;
    private final String adType;
    private final String traceId;
    private final int shownDuration;

    /**
     * Short form with no trace and a shown duration of 0.
     */
    public AdSkipEvent(String requestId, String adSlotKey, String adId, String adType) {
        this("", requestId, adSlotKey, adId, adType, 0);
    }

    public AdSkipEvent(String traceId, String requestId, String adSlotKey, String adId, String adType, int shownDuration) {
        super(EventType.AD_SKIP.getEvent(),
                eventIdFields(traceId, requestId, adSlotKey, adId, adType, String.valueOf(shownDuration)));
        this.traceId = safe(traceId);
        this.requestId = safe(requestId);
        this.adSlotKey = safe(adSlotKey);
        this.adId = safe(adId);
        this.adType = safe(adType);
        this.shownDuration = shownDuration;
    }

    /**
     * Adds traceId only when safe(traceId) is not empty, then adds every other field in order. For
     * example, the four-argument constructor yields five entries ending in "0", while a trace of
     * "t1" yields six entries with "t1" first.
     */
    private static List<String> eventIdFields(String traceId, String... fields) {
        List<String> values = new ArrayList<>();
        if (!safe(traceId).isEmpty()) {
            values.add(safe(traceId));
        }
        for (String field : fields) {
            values.add(safe(field));
        }
        return values;
    }

    @Override
    protected JSONObject buildPayload() throws JSONException {
        JSONObject object = new JSONObject();
        putCommonAd(object, traceId, requestId, adSlotKey, adId, adType);
        object.put("shown_duration", shownDuration);
        return object;
    }
}
