/*
 * Models an ad request on the SDK flow. The four values are null-mapped and used as the id inputs.
 * ad_id is written to the payload only when one was given.
 */
package com.drarelia.analyticssdk.entity;

import com.drarelia.analyticssdk.enums.EventType;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告请求事件（SDK 标准链路）
 */
public class AdRequestEvent extends AdSdkBaseEvent {
    private final String requestId;
    private final String adSlotKey;
    private final String adType;
    private final String adId;

    /** 便捷构造：adType、adId 默认为空字符串 */
    public AdRequestEvent(String requestId, String adSlotKey) {
        // Both null and "" end up as "", so the short form gives the same id input as passing
        // empty type and ad id.
        this(requestId, adSlotKey, "", "");
    }

    public AdRequestEvent(String requestId, String adSlotKey, String adType, String adId) {
        // The id order is request, slot, type, ad id, which differs from the order in the other
        // SDK events.
        super(EventType.AD_REQUEST.getEvent(), Arrays.asList(safe(requestId), safe(adSlotKey), safe(adType), safe(adId)));
        this.requestId = safe(requestId);
        this.adSlotKey = safe(adSlotKey);
        this.adType = safe(adType);
        this.adId = safe(adId);
    }

    @Override
    protected JSONObject buildPayload() throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("request_id", requestId);
        payload.put("ad_slot_key", adSlotKey);
        payload.put("ad_type", adType);
        // adId is never null after safe(), so this test leaves out ad_id for both null and ""
        // inputs.
        if (!adId.isEmpty()) {
            payload.put("ad_id", adId);
        }
        return payload;
    }
}
