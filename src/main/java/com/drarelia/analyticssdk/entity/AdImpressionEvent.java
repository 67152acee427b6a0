/*
 * Models an impression whose ad_id and creative_id hold comma-separated lists matched by position.
 * The enum type enters both the id and the payload through its label. withOnlyIds makes a new
 * event limited to a given subset of ad ids. It drops the matching creative ids by the same index,
 * and gets new common fields and a new event_id through the constructor.
 */
package com.drarelia.analyticssdk.entity;

import com.drarelia.analyticssdk.enums.AdTypeEnum;
import com.drarelia.analyticssdk.enums.EventType;
import com.drarelia.analyticssdk.utils.AnalyticsUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告曝光事件实体类
 */
public class AdImpressionEvent extends AbstractEvent {
    private final String pageKey;
    private final String pageName;
    private final String adSlotKey;
    private final String adSlotName;
    private final String adId;
    private final AdTypeEnum adType;
    private final String creativeId;

    public AdImpressionEvent(String pageKey, String pageName,
                              String adSlotKey, String adSlotName, String adId, AdTypeEnum adType, String creativeId) {
        // adType adds getLabel() to the id list, or "" when null; the enum object itself is never
        // used in the id.
        super(EventType.AD_IMPRESSION.getEvent(), Arrays.asList(
                pageKey != null ? pageKey : "",
                pageName != null ? pageName : "",
                adSlotKey != null ? adSlotKey : "",
                adSlotName != null ? adSlotName : "",
                adId != null ? adId : "",
                adType != null ? adType.getLabel() : "",
                creativeId != null ? creativeId : ""
        ));
        // Raw values are kept, including nulls, so getters return exactly what the caller passed
        // in.
        this.pageKey = pageKey;
        this.pageName = pageName;
        this.adSlotKey = adSlotKey;
        this.adSlotName = adSlotName;
        this.adId = adId;
        this.adType = adType;
        this.creativeId = creativeId;
    }

    public AdImpressionEvent(String pageKey, String pageName,
                              String adSlotKey, String adSlotName, String adId, AdTypeEnum adType) {
        this(pageKey, pageName, adSlotKey, adSlotName, adId, adType, null);
    }

    @Override
    protected JSONObject buildPayload() throws JSONException {
        JSONObject payload = new JSONObject();
        // Only page_key goes through AnalyticsUtils.formatPageKey.
        payload.put("page_key", AnalyticsUtils.formatPageKey(pageKey));
        // A null page_name, ad_slot_key, ad_slot_name or ad_id is left out of the payload by
        // org.json.
        payload.put("page_name", pageName);
        payload.put("ad_slot_key", adSlotKey);
        payload.put("ad_slot_name", adSlotName);
        payload.put("ad_id", adId);
        // ad_type and creative_id are always present, as the label or "" and as the list or "".
        payload.put("ad_type", adType != null ? adType.getLabel() : "");
        payload.put("creative_id", creativeId != null ? creativeId : "");
        return payload;
    }

    /**
     * Exposes the id computed at construction, so callers can tell apart the event that
     * withOnlyIds returns.
     */
    public String getEventId() { return eventId; }

    /** 获取逗号分隔的广告ID列表 */
    public String getAdId() { return adId; }

    public String getPageKey() { return pageKey; }
    public String getPageName() { return pageName; }
    public String getAdSlotKey() { return adSlotKey; }
    public String getAdSlotName() { return adSlotName; }
    public AdTypeEnum getAdType() { return adType; }
    public String getCreativeId() { return creativeId; }

    /**
     * 基于未上报的广告ID列表，构造出新事件（会重新生成 event_id 与 common 字段）
     * - 仅保留在 unreportedAdIds 中的 ad_id，同步过滤 creative_id
     */
    public AdImpressionEvent withOnlyIds(List<String> unreportedAdIds) {
        // splitIds trims pieces and keeps empty ones, so an ad without a creative keeps its slot
        // and later creative ids stay paired with their ad ids by index.
        List<String> allAdIds = splitIds(adId);
        List<String> allCreativeIds = splitIds(creativeId != null ? creativeId : "");

        List<String> filteredAds = new ArrayList<>();
        List<String> filteredCreatives = new ArrayList<>();
        // Example: adId "a1,a2,a3", creativeId "c1,c2", unreported [a3,a1] gives filteredAds
        // [a1,a3] in original order and creatives [c1,""], because index 2 has no creative.
        for (int i = 0; i < allAdIds.size(); i++) {
            // Matching is List.contains on exact trimmed strings; an ad id repeated in adId is
            // kept once, at its first occurrence.
            if (unreportedAdIds.contains(allAdIds.get(i)) && !filteredAds.contains(allAdIds.get(i))) {
                filteredAds.add(allAdIds.get(i));
                filteredCreatives.add(i < allCreativeIds.size() ? allCreativeIds.get(i) : "");
            }
        }

        // When nothing matches, the new event's adId is "" rather than null.
        String filteredAdIdStr = joinIds(filteredAds);
        // A null creativeId stays null; a non-null one becomes null when nothing matched,
        // otherwise the joined subset.
        String filteredCreativeIdStr = (creativeId == null) ? null :
                (filteredCreatives.isEmpty() ? null : joinIds(filteredCreatives));

        // The constructor runs again, so common fields and event_id are regenerated from the
        // filtered values; page, slot and type are carried over unchanged.
        return new AdImpressionEvent(pageKey, pageName, adSlotKey, adSlotName,
                filteredAdIdStr, adType, filteredCreativeIdStr);
    }

    /**
     * Null or "" gives an empty list; " a , ,b" gives [a, "", b].
     */
    private static List<String> splitIds(String ids) {
        List<String> result = new ArrayList<>();
        if (ids == null || ids.isEmpty()) {
            return result;
        }
        for (String s : ids.split(",")) {
            result.add(s.trim());
        }
        return result;
    }

    /**
     * Joins with a bare comma and no spaces; an empty list gives "".
     */
    private static String joinIds(List<String> ids) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            if (i > 0) sb.append(",");
            sb.append(ids.get(i));
        }
        return sb.toString();
    }
}
