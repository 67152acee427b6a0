/*
 * Models a successful ad load with its duration on the SDK flow. The id inputs leave out an empty
 * trace. The payload is the common ad fields plus load_duration.
 */
package com.drarelia.analyticssdk.entity;

import com.drarelia.analyticssdk.enums.EventType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告加载成功事件（SDK 标准链路）
 * 核心字段：trace_id、request_id、ad_slot_key、ad_id、ad_type、load_duration
 */
public class AdLoadSuccessEvent extends AdSdkBaseEvent {
    private final String traceId;
    private final String requestId;
    private final String adSlotKey;
    private final String adId;
    private final String adType;
    private final int loadDuration;

    public AdLoadSuccessEvent(String traceId, String requestId, String adSlotKey, String adId,
                              String adType, int loadDuration) {
        // loadDuration enters the id as text, e.g. 250 becomes "250", so the list is [requestId,
        // slot, ad, type, "250"] without a trace.
        super(EventType.AD_LOAD_SUCCESS.getEvent(), eventIdFields(traceId, requestId, adSlotKey, adId, adType, String.valueOf(loadDuration)));
        this.traceId = safe(traceId);
        this.requestId = safe(requestId);
        this.adSlotKey = safe(adSlotKey);
        this.adId = safe(adId);
        this.adType = safe(adType);
        this.loadDuration = loadDuration;
    }

    /** 便捷构造：trace_id 默认为空字符串 */
    public AdLoadSuccessEvent(String requestId, String adSlotKey, String adId,
                              String adType, int loadDuration) {
        // The "" trace is left out of the id but written as an empty trace_id in the payload.
        this("", requestId, adSlotKey, adId, adType, loadDuration);
    }

    @Override
    protected JSONObject buildPayload() throws JSONException {
        JSONObject payload = new JSONObject();
        putCommonAd(payload, traceId, requestId, adSlotKey, adId, adType);
        // load_duration is written as a JSON number, not the string used in the id.
        payload.put("load_duration", loadDuration);
        return payload;
    }

    /**
     * A null or empty trace is skipped; other values are null-mapped and kept in order.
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
