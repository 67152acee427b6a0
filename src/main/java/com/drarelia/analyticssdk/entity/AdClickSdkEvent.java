/*
 * Models a click on the SDK ad flow. The five values are turned from null into "" once and used in
 * this order as the event_id fields. They are then written to the payload through putCommonAd
 * together with trace_id.
 */
package com.drarelia.analyticssdk.entity;

import com.drarelia.analyticssdk.enums.EventType;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告点击事件（SDK 标准链路）
 */
public class AdClickSdkEvent extends AdSdkBaseEvent {
    private final String traceId;
    private final String requestId;
    private final String adSlotKey;
    private final String adId;
    private final String adType;

    public AdClickSdkEvent(String traceId, String requestId, String adSlotKey, String adId, String adType) {
        // traceId is always the first id entry, even when empty, so this list always has five
        // entries; the sibling eventIdFields helpers drop an empty trace instead.
        super(EventType.AD_CLICK_SDK.getEvent(), Arrays.asList(safe(traceId), safe(requestId), safe(adSlotKey), safe(adId), safe(adType)));
        this.traceId = safe(traceId);
        this.requestId = safe(requestId);
        this.adSlotKey = safe(adSlotKey);
        this.adId = safe(adId);
        this.adType = safe(adType);
    }

    /** 便捷构造：trace_id 默认为空字符串 */
    public AdClickSdkEvent(String requestId, String adSlotKey, String adId, String adType) {
        // With "" passed as the trace, trace_id is still written to the payload, just empty.
        this("", requestId, adSlotKey, adId, adType);
    }

    @Override
    protected JSONObject buildPayload() throws JSONException {
        JSONObject payload = new JSONObject();
        // The six-argument overload is chosen, so trace_id is written before request_id,
        // ad_slot_key, ad_id and ad_type.
        putCommonAd(payload, traceId, requestId, adSlotKey, adId, adType);
        return payload;
    }
}
