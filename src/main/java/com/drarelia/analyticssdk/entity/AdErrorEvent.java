/*
 * Models an ad error on the SDK flow. It carries slot, type, code, message and stage, but no ad
 * id. The event_id inputs leave out an empty trace. The payload is written key by key rather than
 * through putCommonAd, so it has no ad_id key.
 */
package com.drarelia.analyticssdk.entity;

import com.drarelia.analyticssdk.enums.EventType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告错误事件（SDK 标准链路）
 */
public class AdErrorEvent extends AdSdkBaseEvent {
    private final String traceId;
    private final String requestId;
    private final String adSlotKey;
    private final String adType;
    private final String errorCode;
    private final String errorMsg;
    private final String errorStage;

    public AdErrorEvent(String traceId, String requestId, String adSlotKey, String adType,
                        String errorCode, String errorMsg, String errorStage) {
        // Example: trace null and code "E1" give [requestId, slot, type, "E1", msg, stage]; a
        // non-empty trace is put in front, making seven entries.
        super(EventType.AD_ERROR.getEvent(), eventIdFields(traceId, requestId, adSlotKey, adType, errorCode, errorMsg, errorStage));
        this.traceId = safe(traceId);
        this.requestId = safe(requestId);
        this.adSlotKey = safe(adSlotKey);
        this.adType = safe(adType);
        this.errorCode = safe(errorCode);
        this.errorMsg = safe(errorMsg);
        this.errorStage = safe(errorStage);
    }

    /** 便捷构造：trace_id 默认为空字符串 */
    public AdErrorEvent(String requestId, String adSlotKey, String adType,
                        String errorCode, String errorMsg, String errorStage) {
        // Passing "" as the trace keeps it out of the id list but still writes trace_id as "" in
        // the payload.
        this("", requestId, adSlotKey, adType, errorCode, errorMsg, errorStage);
    }

    @Override
    protected JSONObject buildPayload() throws JSONException {
        JSONObject payload = new JSONObject();
        // All fields were null-mapped in the constructor, so every key here is always present.
        payload.put("trace_id", traceId);
        payload.put("request_id", requestId);
        payload.put("ad_slot_key", adSlotKey);
        payload.put("ad_type", adType);
        payload.put("error_code", errorCode);
        payload.put("error_msg", errorMsg);
        payload.put("error_stage", errorStage);
        return payload;
    }

    /**
     * A non-empty trace goes first; the remaining values keep their order and are kept even when
     * empty.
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
