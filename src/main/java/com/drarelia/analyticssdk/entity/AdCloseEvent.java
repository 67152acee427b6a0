/*
 * Models an ad close on the SDK flow, adding close_type and shown_duration to the common ad
 * fields. The event_id inputs come from a local helper that leaves out an empty trace. The payload
 * always carries trace_id through putCommonAd.
 */
package com.drarelia.analyticssdk.entity;

import com.drarelia.analyticssdk.enums.EventType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告关闭事件（SDK 标准链路）
 */
public class AdCloseEvent extends AdSdkBaseEvent {
    private final String traceId;
    private final String requestId;
    private final String adSlotKey;
    private final String adId;
    private final String adType;
    private final String closeType;
    private final int shownDuration;

    public AdCloseEvent(String traceId, String requestId, String adSlotKey, String adId, String adType,
                        String closeType, int shownDuration) {
        // shownDuration enters the id as its decimal text. With trace "" and duration 1500 the
        // list is [requestId, slot, ad, type, closeType, "1500"], six entries; with trace "t1" it
        // has seven.
        super(EventType.AD_CLOSE.getEvent(), eventIdFields(traceId, requestId, adSlotKey, adId, adType, closeType, String.valueOf(shownDuration)));
        this.traceId = safe(traceId);
        this.requestId = safe(requestId);
        this.adSlotKey = safe(adSlotKey);
        this.adId = safe(adId);
        this.adType = safe(adType);
        this.closeType = safe(closeType);
        this.shownDuration = shownDuration;
    }

    /** 便捷构造：trace_id 默认为空字符串 */
    public AdCloseEvent(String requestId, String adSlotKey, String adId, String adType,
                        String closeType) {
        // This short form uses 0 for shownDuration, so the id gets "0" and the payload gets the
        // number 0.
        this("", requestId, adSlotKey, adId, adType, closeType, 0);
    }

    @Override
    protected JSONObject buildPayload() throws JSONException {
        JSONObject payload = new JSONObject();
        putCommonAd(payload, traceId, requestId, adSlotKey, adId, adType);
        payload.put("close_type", closeType);
        // shown_duration is written as a JSON number, not the string used in the id.
        payload.put("shown_duration", shownDuration);
        return payload;
    }

    /**
     * Adds traceId first only when it is non-empty after null mapping; every other value is added
     * even when empty. As a result, an empty trace shifts all later fields back by one position in
     * the id list.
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
