/*
 * A package-private base for the SDK-flow ad events. It passes the event type and id field list to
 * AbstractEvent unchanged. It also gives subclasses a null-to-empty helper and two payload writers
 * for the shared ad keys.
 */
package com.drarelia.analyticssdk.entity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK 标准广告事件统一基类
 * 统一承载 trace_id/request_id/ad_slot_key 等通用字段的写入
 */
abstract class AdSdkBaseEvent extends AbstractEvent {

    AdSdkBaseEvent(String eventType, List<String> eventIdFields) {
        super(eventType, eventIdFields);
    }

    /**
     * Static so subclasses can call it inside super(...) arguments, before any instance field is
     * set.
     */
    protected static String safe(String s) {
        return s != null ? s : "";
    }

    /** 注入不含 trace_id 的广告公共字段 */
    protected static void putCommonAd(JSONObject payload, String requestId, String adSlotKey,
                                      String adId, String adType) throws JSONException {
        // Each key is always written, with null turned into "", so these four keys are never
        // missing.
        payload.put("request_id", safe(requestId));
        payload.put("ad_slot_key", safe(adSlotKey));
        payload.put("ad_id", safe(adId));
        payload.put("ad_type", safe(adType));
    }

    /** 注入含 trace_id 的广告公共字段 */
    protected static void putCommonAd(JSONObject payload, String traceId, String requestId,
                                      String adSlotKey, String adId, String adType) throws JSONException {
        // This overload is picked by argument count: calls with six arguments write trace_id
        // first, while five-argument calls never write it.
        payload.put("trace_id", safe(traceId));
        putCommonAd(payload, requestId, adSlotKey, adId, adType);
    }
}
