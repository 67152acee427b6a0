/*
 * Describes a click on a search result. The constructor turns the keyword, clicked item, item
 * type, position and search trace id into a six-item string list for AbstractEvent, and keeps the
 * raw values for buildPayload. The four-argument constructor passes "" as the trace id.
 */
package com.drarelia.analyticssdk.entity;

import com.drarelia.analyticssdk.enums.ClickItemTypeEnum;
import com.drarelia.analyticssdk.enums.EventType;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/** 关键词点击事件。 */
public class KeywordClickEvent extends AbstractEvent {
    private final String keyword;
    private final String clickItemId;
    private final ClickItemTypeEnum clickItemType;
    private final int clickPosition;
    private final String searchTraceId;

    public KeywordClickEvent(String keyword,
                             String clickItemId,
                             ClickItemTypeEnum clickItemType,
                             int clickPosition,
                             String searchTraceId) {
        // Nulls become "" and the item type adds its key and display name as two entries, so the
        // list always holds six strings.
        super(EventType.KEYWORD_CLICK.getEvent(), Arrays.asList(
                keyword != null ? keyword : "",
                clickItemId != null ? clickItemId : "",
                clickItemType != null ? clickItemType.getKey() : "",
                clickItemType != null ? clickItemType.getDisplayName() : "",
                String.valueOf(clickPosition),
                searchTraceId != null ? searchTraceId : ""));
        // Stored as passed, nulls included; only the string list replaces them with "".
        this.keyword = keyword;
        this.clickItemId = clickItemId;
        this.clickItemType = clickItemType;
        this.clickPosition = clickPosition;
        this.searchTraceId = searchTraceId;
    }

    public KeywordClickEvent(String keyword,
                             String clickItemId,
                             ClickItemTypeEnum clickItemType,
                             int clickPosition) {
        this(keyword, clickItemId, clickItemType, clickPosition, "");
    }

    /**
     * Builds a new JSONObject on each call; the item type is split into key and name fields, each
     * "" when the type is null.
     */
    @Override
    protected JSONObject buildPayload() throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("keyword", keyword);
        payload.put("click_item_id", clickItemId);
        payload.put("click_item_type_key", clickItemType != null ? clickItemType.getKey() : "");
        payload.put("click_item_type_name", clickItemType != null ? clickItemType.getDisplayName() : "");
        payload.put("click_position", clickPosition);
        payload.put("search_trace_id", searchTraceId);
        return payload;
    }
}
