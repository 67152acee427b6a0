/*
 * Models an impression on the SDK flow with a material size. It has two ways in: the public
 * constructor with no trace, and withTraceId. Both build the same six-entry id list, with the
 * trace in first position. The payload is the common ad fields plus material_size.
 */
package com.drarelia.analyticssdk.entity;

import com.drarelia.analyticssdk.enums.EventType;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告曝光事件（SDK 标准链路）
 */
public class AdImpressionSdkEvent extends AdSdkBaseEvent {
    private final String traceId;
    private final String requestId;
    private final String adSlotKey;
    private final String adId;
    private final String adType;
    private final String materialSize;

    public AdImpressionSdkEvent(String requestId, String adSlotKey, String adSlotName, String adId, String adType, String materialSize) {
        // The leading "" holds the trace slot, so a traceless event and withTraceId called with an
        // empty trace give the same id input.
        super(EventType.AD_IMPRESSION_SDK.getEvent(), Arrays.asList(
                "",
                safe(requestId),
                safe(adSlotKey),
                safe(adId),
                safe(adType),
                safe(materialSize)
        ));
        // The trace is fixed to "", so the payload always has trace_id as an empty string on this
        // path.
        this.traceId = "";
        this.requestId = safe(requestId);
        this.adSlotKey = safe(adSlotKey);
        this.adId = safe(adId);
        this.adType = safe(adType);
        this.materialSize = safe(materialSize);
    }

    @Override
    protected JSONObject buildPayload() throws JSONException {
        JSONObject payload = new JSONObject();
        putCommonAd(payload, traceId, requestId, adSlotKey, adId, adType);
        // material_size is always present, as "" when the input was null.
        payload.put("material_size", materialSize);
        return payload;
    }

    /** 便捷构造：使用 traceId */
    public static AdImpressionSdkEvent withTraceId(String traceId, String requestId, String adSlotKey, String adId, String adType, String materialSize) {
        // The trailing boolean only picks the private constructor; its other six String parameters
        // would otherwise match the public constructor's signature.
        return new AdImpressionSdkEvent(traceId, requestId, adSlotKey, adId, adType, materialSize, true);
    }

    private AdImpressionSdkEvent(String traceId, String requestId, String adSlotKey, String adId, String adType, String materialSize, boolean ignored) {
        // Same order as the public path, with the real trace in the first slot.
        super(EventType.AD_IMPRESSION_SDK.getEvent(), Arrays.asList(
                safe(traceId),
                safe(requestId),
                safe(adSlotKey),
                safe(adId),
                safe(adType),
                safe(materialSize)
        ));
        this.traceId = safe(traceId);
        this.requestId = safe(requestId);
        this.adSlotKey = safe(adSlotKey);
        this.adId = safe(adId);
        this.adType = safe(adType);
        this.materialSize = safe(materialSize);
    }
}
