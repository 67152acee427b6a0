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
                s(itemId), s(itemType), s(itemName), s(parentItemId),
                key(pageKey), s(pageName), key(referrerPageKey), s(referrerPageName),
                s(recommendTraceId), s(recommendId), s(recommendTraceInfo)));
        this.itemId = s(itemId);
        this.itemType = s(itemType);
        this.itemName = s(itemName);
        this.parentItemId = s(parentItemId);
        this.pageKey = key(pageKey);
        this.pageName = s(pageName);
        this.referrerPageKey = key(referrerPageKey);
        this.referrerPageName = s(referrerPageName);
        this.recommendTraceId = s(recommendTraceId);
        this.recommendId = s(recommendId);
        this.recommendTraceInfo = s(recommendTraceInfo);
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

    private static String s(String value) {
        // Null becomes "". Every other value, including a blank string, is kept as given.
        return value == null ? "" : value;
    }

    private static String key(String value) {
        // The stored key is the formatted one, and a null from formatPageKey becomes "", so
        // buildPayload and the superclass list use identical text.
        String formatted = AnalyticsUtils.formatPageKey(s(value));
        return formatted == null ? "" : formatted;
    }
}
