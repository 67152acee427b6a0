/*
 * Models an ad load failure on the SDK flow with an error code. The id inputs leave out an empty
 * trace. The payload is the common ad fields plus error_code.
 */
package com.drarelia.analyticssdk.entity;

import com.drarelia.analyticssdk.enums.EventType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告加载失败事件（SDK 标准链路）
 * 核心字段：trace_id、request_id、ad_slot_key、ad_id、ad_type、error_code
 */
public class AdLoadFailEvent extends AdSdkBaseEvent {
    private final String traceId;
    private final String requestId;
    private final String adSlotKey;
    private final String adId;
    private final String adType;
    private final String errorCode;

    @Deprecated
    public AdLoadFailEvent(String traceId, String requestId, String adSlotKey, String adId,
                           String adType, String errorCode) {
        // Example: trace "t9", code "404" give [t9, requestId, slot, ad, type, "404"]; an empty
        // trace gives five entries.
        super(EventType.AD_LOAD_FAIL.getEvent(), eventIdFields(traceId, requestId, adSlotKey, adId, adType, errorCode));
        this.traceId = safe(traceId);
        this.requestId = safe(requestId);
        this.adSlotKey = safe(adSlotKey);
        this.adId = safe(adId);
        this.adType = safe(adType);
        this.errorCode = safe(errorCode);
    }

    /** 便捷构造：trace_id 默认为空字符串 */
    public AdLoadFailEvent(String requestId, String adSlotKey, String adId,
                           String adType, String errorCode) {
        // The non-deprecated short form delegates to the deprecated constructor, passing "" as the
        // trace.
        this("", requestId, adSlotKey, adId, adType, errorCode);
    }

    @Override
    protected JSONObject buildPayload() throws JSONException {
        JSONObject payload = new JSONObject();
        putCommonAd(payload, traceId, requestId, adSlotKey, adId, adType);
        // error_code is always present, since it was null-mapped in the constructor.
        payload.put("error_code", errorCode);
        return payload;
    }

    /**
     * Leads with traceId only when it is non-empty; every other value stays in its position and is
     * kept even when empty.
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
