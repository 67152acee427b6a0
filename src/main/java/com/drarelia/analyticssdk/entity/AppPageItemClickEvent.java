/*
 * Records a click on an item within a page, with the item's identity, its position, the page and
 * optional recommendation data. Each constructor argument is normalised once through s or key. The
 * result goes into both the superclass text list, in parameter order, and the final fields that
 * buildPayload writes out, so the two always agree.
 */
package com.drarelia.analyticssdk.entity;

import com.drarelia.analyticssdk.enums.EventType;
import com.drarelia.analyticssdk.utils.AnalyticsUtils;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppPageItemClickEvent extends AbstractEvent {
    private final String itemId;
    private final String itemType;
    private final String itemName;
    private final String parentItemId;
    private final String pageKey;
    private final String pageName;
    private final int position;
    private final String recommendTraceId;
    private final String recommendId;
    private final String recommendTraceInfo;

    public AppPageItemClickEvent(String itemId, String itemType, String itemName, String parentItemId,
                                 int position, String pageKey, String pageName) {
        // Short form that sets all three recommendation values to "".
        this(itemId, itemType, itemName, parentItemId, position, pageKey, pageName, "", "", "");
    }

    public AppPageItemClickEvent(String itemId, String itemType, String itemName, String parentItemId,
                                 int position, String pageKey, String pageName,
                                 String recommendTraceId, String recommendId, String recommendTraceInfo) {
        // position is listed as decimal text; for example, 3 becomes "3". It is not clamped, so
        // negative positions pass through unchanged.
        super(EventType.APP_PAGE_ITEM_CLICK.getEvent(), Arrays.asList(
                safe(itemId), safe(itemType), safe(itemName), safe(parentItemId),
                String.valueOf(position), key(pageKey), safe(pageName),
                safe(recommendTraceId), safe(recommendId), safe(recommendTraceInfo)));
        this.itemId = safe(itemId);
        this.itemType = safe(itemType);
        this.itemName = safe(itemName);
        this.parentItemId = safe(parentItemId);
        this.position = position;
        this.pageKey = key(pageKey);
        this.pageName = safe(pageName);
        this.recommendTraceId = safe(recommendTraceId);
        this.recommendId = safe(recommendId);
        this.recommendTraceInfo = safe(recommendTraceInfo);
    }

    @Override
    protected JSONObject buildPayload() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("item_id", itemId);
        object.put("item_type", itemType);
        object.put("item_name", itemName);
        object.put("parent_item_id", parentItemId);
        object.put("position", position);
        object.put("page_key", pageKey);
        object.put("page_name", pageName);
        object.put("recommend_trace_id", recommendTraceId);
        object.put("recommend_id", recommendId);
        object.put("recommend_trace_info", recommendTraceInfo);
        return object;
    }

    private static String safe(String value) {
        // Maps null to "", so no field or list entry is ever null.
        return value == null ? "" : value;
    }

    private static String key(String value) {
        // Formats the page key after the null check and turns a null result from formatPageKey
        // into "". The stored key is therefore already formatted, and buildPayload writes it
        // unchanged.
        String formatted = AnalyticsUtils.formatPageKey(safe(value));
        return formatted == null ? "" : formatted;
    }
}
