/*
 * Models an ad fill on the SDK flow with a fill count. The id inputs leave out an empty trace. The
 * payload is the common ad fields plus fill_count.
 */
package com.drarelia.analyticssdk.entity;

import com.drarelia.analyticssdk.enums.EventType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告填充事件（SDK 标准链路）
 */
public class AdFillEvent extends AdSdkBaseEvent {
    private final String traceId;
    private final String requestId;
    private final String adSlotKey;
    private final String adId;
    private final String adType;
    private final int fillCount;

    public AdFillEvent(String traceId, String requestId, String adSlotKey, String adId, String adType, int fillCount) {
        // fillCount enters the id as text, e.g. 3 becomes "3". With no trace the list is
        // [requestId, slot, ad, type, "3"].
        super(EventType.AD_FILL.getEvent(), eventIdFields(traceId, requestId, adSlotKey, adId, adType, String.valueOf(fillCount)));
        this.traceId = safe(traceId);
        this.requestId = safe(requestId);
        this.adSlotKey = safe(adSlotKey);
        this.adId = safe(adId);
        this.adType = safe(adType);
        this.fillCount = fillCount;
    }

    /** 便捷构造：trace_id 默认为空字符串 */
    public AdFillEvent(String requestId, String adSlotKey, String adId, String adType, int fillCount) {
        // The short form's "" trace is left out of the id, but trace_id still appears as "" in the
        // payload.
        this("", requestId, adSlotKey, adId, adType, fillCount);
    }

    @Override
    protected JSONObject buildPayload() throws JSONException {
        JSONObject payload = new JSONObject();
        putCommonAd(payload, traceId, requestId, adSlotKey, adId, adType);
        // fill_count is written as a JSON number.
        payload.put("fill_count", fillCount);
        return payload;
    }

    /**
     * An empty or null trace is skipped; every other value is kept, with null turned into "".
     */
    private static List<String> eventIdFields(String traceId, String... values) {
        List<String> out = new ArrayList<>();
        if (!safe(traceId).isEmpty()) {
            out.add(safe(traceId));
        }
        for (String v : values) {
            out.add(safe(v));
        }
        return out;
    }
}
