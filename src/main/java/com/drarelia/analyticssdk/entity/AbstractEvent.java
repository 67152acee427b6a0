/*
 * Builds the flat JSON record that every event shares. The constructor gets the common fields for
 * an event type from AnalyticsUtils. It then computes event_id from those fields plus an ordered
 * value list that each subclass supplies. toJson copies the common fields to the top level, adds
 * event_id, and nests the subclass payload under "payload".
 */
package com.drarelia.analyticssdk.entity;

import com.drarelia.analyticssdk.utils.AnalyticsUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义事件抽象基类
 * 封装 common 字段生成、event_id 生成及顶层 JSON 构造，各事件只需继承并实现 buildPayload()
 */
public abstract class AbstractEvent implements BaseEvent {

    protected final Map<String, Object> commonFields;
    protected final String eventId;

    /**
     * Subclasses build extraFields inside their super(...) call, before their own fields exist.
     * The list's order and length are part of what event_id is computed from, so reordering
     * entries changes the id input.
     */
    protected AbstractEvent(String eventType, List<String> extraFields) {
        this.commonFields = AnalyticsUtils.generateCommonFields(eventType);
        this.eventId = AnalyticsUtils.generateEventIdFromCommonFields(commonFields, extraFields);
    }

    /**
     * 子类实现各自的 payload 构造逻辑
     * @return payload 部分的 JSONObject
     */
    protected abstract JSONObject buildPayload() throws JSONException;

    @Override
    public final JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        // 平铺所有 common 字段到顶层
        for (Map.Entry<String, Object> entry : commonFields.entrySet()) {
            obj.put(entry.getKey(), entry.getValue());
        }
        // event_id and payload are put after the common fields, so if a common field used either
        // key, JSONObject.put would replace it here.
        obj.put("event_id", eventId);
        // buildPayload is called on every toJson, so the payload is rebuilt each time; any
        // JSONException it throws passes straight out of toJson.
        obj.put("payload", buildPayload());
        return obj;
    }
}
