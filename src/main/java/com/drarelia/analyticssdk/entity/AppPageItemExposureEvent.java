/*
 * Records that an item became visible on a page, with the item's identity, the current page, the
 * referrer page and optional recommendation data. Like the click event, it normalises each
 * argument once with s or key. The result is used for both the superclass text list, in parameter
 * order, and the fields that buildPayload writes. This event has no position; the referrer key and
 * name appear in the list after the page name instead.
 */
package com.drarelia.analyticssdk.entity;

import com.drarelia.analyticssdk.enums.EventType;
import com.drarelia.analyticssdk.utils.AnalyticsUtils;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppPageItemExposureEvent extends AbstractEvent {
    private final String itemId;
    private final String itemType;
    private final String itemName;
    private final String parentItemId;
    private final String pageKey;
    private final String pageName;
    private final String referrerPageKey;
    private final String referrerPageName;
    private final String recommendTraceId;
    private final String recommendId;
    private final String recommendTraceInfo;

    public AppPageItemExposureEvent(String itemId, String itemType, String itemName, String parentItemId,
                                    String pageKey, String pageName,
                                    String referrerPageKey, String referrerPageName) {
        // Short form that fills recommend_trace_id, recommend_id and recommend_trace_info with "".
        this(itemId, itemType, itemName, parentItemId, pageKey, pageName,
                referrerPageKey, referrerPageName, "", "", "");
    }

    public AppPageItemExposureEvent(String itemId, String itemType, String itemName, String parentItemId,
                                    String pageKey, String pageName,
                                    String referrerPageKey, String referrerPageName,
                                    String recommendTraceId, String recommendId, String recommendTraceInfo) {
        // Both pageKey and referrerPageKey pass through key, so a null referrer is replaced by ""
        // before formatPageKey sees it.
        super(EventType.APP_PAGE_ITEM_EXPOSURE.getEvent(), Arrays.asList(
                safe(itemId), safe(itemType), safe(itemName), safe(parentItemId),
                key(pageKey), safe(pageName), key(referrerPageKey), safe(referrerPageName),
                safe(recommendTraceId), safe(recommendId), safe(recommendTraceInfo)));
        this.itemId = safe(itemId);
        this.itemType = safe(itemType);
        this.itemName = safe(itemName);
        this.parentItemId = safe(parentItemId);
        this.pageKey = key(pageKey);
        this.pageName = safe(pageName);
        this.referrerPageKey = key(referrerPageKey);
        this.referrerPageName = safe(referrerPageName);
        this.recommendTraceId = safe(recommendTraceId);
        this.recommendId = safe(recommendId);
        this.recommendTraceInfo = safe(recommendTraceInfo);
    }

    @Override
    protected JSONObject buildPayload() throws JSONException {
        // A new object is built on each call with eleven keys, matching the eleven list entries
        // one to one.
        JSONObject object = new JSONObject();
        object.put("item_id", itemId);
        object.put("item_type", itemType);
        object.put("item_name", itemName);
        object.put("parent_item_id", parentItemId);
        object.put("page_key", pageKey);
        object.put("page_name", pageName);
        object.put("referrer_page_key", referrerPageKey);
        object.put("referrer_page_name", referrerPageName);
        object.put("recommend_trace_id", recommendTraceId);
        object.put("recommend_id", recommendId);
        object.put("recommend_trace_info", recommendTraceInfo);
        return object;
    }

    private static String safe(String value) {
        // Null becomes "". Every other value, including a blank string, is kept as given.
        return value == null ? "" : value;
    }

    private static String key(String value) {
        // The stored key is the formatted one, and a null from formatPageKey becomes "", so
        // buildPayload and the superclass list use identical text.
        String formatted = AnalyticsUtils.formatPageKey(safe(value));
        return formatted == null ? "" : formatted;
    }
}
