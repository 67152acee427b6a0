/*
 * Models an ad click with page and ad slot context. All seven values feed event_id, with nulls
 * turned into empty strings. The stored raw values are written to the payload when the event is
 * serialized.
 */
package com.drarelia.analyticssdk.entity;

import com.drarelia.analyticssdk.enums.EventType;
import com.drarelia.analyticssdk.utils.AnalyticsUtils;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告点击事件实体类
 */
public class AdClickEvent extends AbstractEvent {
    private final String pageKey;
    private final String pageName;
    private final String adSlotKey;
    private final String adSlotName;
    private final String adId;
    private final String adType;
    private final String creativeId;

    public AdClickEvent(String pageKey, String pageName,
                        String adSlotKey, String adSlotName, String adId, String adType, String creativeId) {
        // Null becomes "" only in this id list, so an event built with null and one built with ""
        // give the same id input. The order here (page, slot, ad, type, creative) must stay fixed.
        super(EventType.AD_CLICK.getEvent(), Arrays.asList(
                pageKey != null ? pageKey : "",
                pageName != null ? pageName : "",
                adSlotKey != null ? adSlotKey : "",
                adSlotName != null ? adSlotName : "",
                adId != null ? adId : "",
                adType != null ? adType : "",
                creativeId != null ? creativeId : ""
        ));
        // Fields keep the raw, possibly null, inputs; buildPayload decides per key how a null is
        // written.
        this.pageKey = pageKey;
        this.pageName = pageName;
        this.adSlotKey = adSlotKey;
        this.adSlotName = adSlotName;
        this.adId = adId;
        this.adType = adType;
        this.creativeId = creativeId;
    }

    public AdClickEvent(String pageKey, String pageName,
                        String adSlotKey, String adSlotName, String adId, String adType) {
        // creativeId is null here, so it adds "" to the id list and "" to creative_id in the
        // payload.
        this(pageKey, pageName, adSlotKey, adSlotName, adId, adType, null);
    }

    @Override
    protected JSONObject buildPayload() throws JSONException {
        JSONObject payload = new JSONObject();
        // Only page_key is passed through AnalyticsUtils.formatPageKey; the other values are
        // written as stored.
        payload.put("page_key", AnalyticsUtils.formatPageKey(pageKey));
        // org.json drops a key whose value is null, so page_name, ad_slot_key, ad_slot_name and
        // ad_id are absent when their input was null.
        payload.put("page_name", pageName);
        payload.put("ad_slot_key", adSlotKey);
        payload.put("ad_slot_name", adSlotName);
        payload.put("ad_id", adId);
        // ad_type and creative_id default to "", so these two keys are always present, unlike the
        // four keys above.
        payload.put("ad_type", adType != null ? adType : "");
        payload.put("creative_id", creativeId != null ? creativeId : "");
        return payload;
    }
}
