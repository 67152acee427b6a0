/*
 * Models a no-fill result for an ad request. It has no trace or ad id, and always uses four
 * null-mapped values as the id inputs. The payload is written key by key.
 */
package com.drarelia.analyticssdk.entity;

import com.drarelia.analyticssdk.enums.EventType;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告无填充事件（SDK 标准链路）
 */
public class AdNoFillEvent extends AdSdkBaseEvent {
    private final String requestId;
    private final String adSlotKey;
    private final String adType;
    private final String reason;

    public AdNoFillEvent(String requestId, String adSlotKey, String adType, String reason) {
        // The list always has four entries in a fixed order: request, slot, type, reason.
        super(EventType.AD_NO_FILL.getEvent(), Arrays.asList(safe(requestId), safe(adSlotKey), safe(adType), safe(reason)));
        this.requestId = safe(requestId);
        this.adSlotKey = safe(adSlotKey);
        this.adType = safe(adType);
        this.reason = safe(reason);
    }

    @Override
    protected JSONObject buildPayload() throws JSONException {
        JSONObject payload = new JSONObject();
        // putCommonAd is not used, so neither trace_id nor ad_id appears; every key here is always
        // present.
        payload.put("request_id", requestId);
        payload.put("ad_slot_key", adSlotKey);
        payload.put("ad_type", adType);
        payload.put("reason", reason);
        return payload;
    }
}
