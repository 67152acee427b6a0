/*
 * Builds the end-of-session summary event from several sources: counters from a
 * SessionMetricsManager snapshot, gesture totals from SessionBehaviorManager, device readings from
 * AnalyticsUtils and SessionSensorSampler, and per-page stay data from PageStayManager. One static
 * pass fills an ordered field map and a JSONObject with the same keys. EventIdJsonEncoder turns
 * the map into the single entry given to AbstractEvent, and the JSONObject is kept as the payload.
 * Because both come from one pass, they describe the same readings, taken once when the event is
 * created.
 */
package com.drarelia.analyticssdk.entity;

import com.drarelia.analyticssdk.enums.EventType;
import com.drarelia.analyticssdk.manager.PageStayManager;
import com.drarelia.analyticssdk.manager.SessionBehaviorManager;
import com.drarelia.analyticssdk.manager.SessionMetricsManager;
import com.drarelia.analyticssdk.manager.SessionSensorSampler;
import com.drarelia.analyticssdk.utils.AnalyticsUtils;
import com.drarelia.analyticssdk.utils.EventIdJsonEncoder;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 应用会话聚合事件 JSON。 */
public final class AppSessionSummaryEvent extends AbstractEvent {
    /**
     * Built once in the constructor and returned as-is by buildPayload, so every call sees this
     * same object.
     */
    private final JSONObject payload;

    public AppSessionSummaryEvent(SessionMetricsManager.Snapshot snapshot, String endReason) {
        // The reason is normalized before building, so only "idle", "forced" or "app_exit" can
        // reach session_end_reason.
        this(buildSummaryData(snapshot, normalizeReason(endReason)));
    }

    /**
     * Takes prebuilt SummaryData because the super call must come first; passing both values
     * through one object lets the encoded fields and the payload come from a single build.
     */
    private AppSessionSummaryEvent(SummaryData data) {
        super(EventType.APP_SESSION_SUMMARY.getEvent(), Collections.singletonList(EventIdJsonEncoder.encodeWithSortedTopLevel(data.stableFields)));
        this.payload = data.payload;
    }

    /**
     * A null snapshot is allowed: counters become 0, last_event_name and behavior_sequence_hash
     * become "", and both timestamps come from the clock. JSONException is swallowed, so if a put
     * fails the copy loop stops and the payload holds fewer keys than stableFields.
     */
    private static SummaryData buildSummaryData(SessionMetricsManager.Snapshot snapshot, String endReason) {
        JSONObject currentPayload = new JSONObject();
        Map<String, Object> stableFields = new LinkedHashMap<String, Object>();
        try {
            SessionBehaviorManager.Snapshot behavior = SessionBehaviorManager.getInstance().snapshot();
            Map<String, Object> runtime = AnalyticsUtils.getRuntimeObservationFields();
            // Brightness is read once; the same value goes to the sensor sampler and into the
            // fields, so the two never disagree. A missing or unparsable reading becomes -1.
            int rawBrightness = number(runtime.get("screen_brightness"), -1);
            SessionSensorSampler.Snapshot sensor = SessionSensorSampler.getInstance().snapshot(rawBrightness);
            long sessionStart = snapshot == null ? System.currentTimeMillis() : snapshot.startedAt;
            long sessionEnd = snapshot == null ? System.currentTimeMillis() : snapshot.endedAt;
            // Clamped so an end earlier than the start gives 0. Example: startedAt 5000 and
            // endedAt 12500 give session_start_ts 5, session_end_ts 12 (integer division drops the
            // milliseconds) and session_duration_ms 7500.
            long duration = Math.max(0L, sessionEnd - sessionStart);
            stableFields.put("session_start_ts", sessionStart / 1000L);
            stableFields.put("session_end_ts", sessionEnd / 1000L);
            stableFields.put("session_duration_ms", duration);
            stableFields.put("event_count_total", snapshot == null ? 0 : snapshot.eventCount);
            stableFields.put("business_event_count", snapshot == null ? 0 : snapshot.businessEventCount);
            stableFields.put("foreground_count", snapshot == null ? 0 : snapshot.foregroundCount);
            stableFields.put("background_count_in_sid", snapshot == null ? 0 : snapshot.backgroundCount);
            stableFields.put("page_count", snapshot == null ? 0 : snapshot.pageCount);
            stableFields.put("page_view_count", snapshot == null ? 0 : snapshot.pageViewCount);
            stableFields.put("page_click_count", snapshot == null ? 0 : snapshot.pageClickCount);
            stableFields.put("network_change_count", snapshot == null ? 0 : snapshot.networkChangeCount);
            stableFields.put("session_end_reason", endReason);
            stableFields.put("last_event_name", snapshot == null ? "" : snapshot.lastEventName);
            stableFields.put("orientation", text(runtime.get("orientation"), ""));
            stableFields.put("screen_brightness", rawBrightness);
            stableFields.put("volume", number(runtime.get("volume"), -1));
            stableFields.put("is_screen_on", number(runtime.get("is_screen_on"), -1));
            stableFields.put("battery_level", number(runtime.get("battery_level"), -1));
            stableFields.put("is_charging", number(runtime.get("is_charging"), -1));
            stableFields.put("battery_state", text(runtime.get("battery_state"), "unknown"));
            stableFields.put("sensor_signature", sensor.sensorSignature);
            stableFields.put("sensor_count_active", sensor.sensorCountActive);
            stableFields.put("scroll_total_count", behavior.scrollCount);
            stableFields.put("scroll_total_distance_px", behavior.scrollDistance);
            stableFields.put("scroll_up_count", behavior.scrollUpCount);
            stableFields.put("scroll_down_count", behavior.scrollDownCount);
            stableFields.put("scroll_direction_change_count", behavior.directionChangeCount);
            stableFields.put("first_scroll_delay_ms", behavior.firstScrollDelayMs);
            // These three fields are always -1 in this event.
            stableFields.put("max_scroll_depth_percent", -1);
            stableFields.put("is_reach_bottom", -1);
            stableFields.put("content_height", -1);
            stableFields.put("touch_total_count", behavior.touchCount);
            stableFields.put("swipe_total_count", behavior.swipeCount);
            stableFields.put("long_press_total_count", behavior.longPressCount);
            stableFields.put("pinch_total_count", behavior.pinchCount);
            stableFields.put("first_interaction_delay_ms", behavior.firstInteractionDelayMs);
            // Stay data is cut off at sessionEnd, the same instant used for session_end_ts.
            stableFields.put("page_stay_list", PageStayManager.getInstance().snapshotFields(sessionEnd));
            stableFields.put("behavior_sequence_hash", snapshot == null ? "" : snapshot.behaviorSequenceHash);
            // Copies in insertion order; jsonValue turns any Iterable value into a JSONArray.
            for (Map.Entry<String, Object> entry : stableFields.entrySet()) {
                currentPayload.put(entry.getKey(), jsonValue(entry.getValue()));
            }
        } catch (JSONException ignored) {}
        return new SummaryData(currentPayload, stableFields);
    }

    @Override protected JSONObject buildPayload() throws JSONException { return payload; }

    private static String normalizeReason(String value) {
        // Anything other than exactly "idle" or "forced" maps to "app_exit", including null, empty
        // or differently cased text.
        return "idle".equals(value) || "forced".equals(value) ? value : "app_exit";
    }

    /**
     * A Number is truncated by intValue, so 0.75 gives 0. Other values go through String.valueOf
     * and Integer.parseInt: "42" gives 42, while null (which becomes "null"), " 42" or "4.2" give
     * the fallback.
     */
    private static int number(Object value, int fallback) {
        if (value instanceof Number) return ((Number) value).intValue();
        try { return Integer.parseInt(String.valueOf(value)); } catch (Exception ignored) { return fallback; }
    }

    private static String text(Object value, String fallback) {
        // Null, empty or whitespace-only values yield the fallback; other text is returned
        // trimmed.
        String text = value == null ? "" : String.valueOf(value).trim();
        return text.isEmpty() ? fallback : text;
    }

    /**
     * Non-Iterable values, Maps included, are returned unchanged. Inside an Iterable, each Map
     * element becomes a JSONObject and every other element is put as is.
     */
    private static Object jsonValue(Object value) throws JSONException {
        if (!(value instanceof Iterable)) {
            return value;
        }
        JSONArray array = new JSONArray();
        for (Object item : (Iterable<?>) value) {
            if (item instanceof Map) {
                array.put(new JSONObject((Map<?, ?>) item));
            } else {
                array.put(item);
            }
        }
        return array;
    }

    /**
     * Pairs the payload with the field map so buildSummaryData can return both from one pass.
     */
    private static final class SummaryData {
        final JSONObject payload;
        final Map<String, Object> stableFields;

        SummaryData(JSONObject payload, Map<String, Object> stableFields) {
            this.payload = payload;
            this.stableFields = stableFields;
        }
    }
}
