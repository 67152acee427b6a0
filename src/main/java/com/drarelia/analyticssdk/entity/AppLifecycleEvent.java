/*
 * Models app lifecycle transitions: cold start, foreground, warm start, background and terminate.
 * Each static factory clamps or whitelists its inputs and passes a key plus alternating name/value
 * pairs to create. create fills a JSONObject and calls the private constructor, which hands the
 * key and the encoded fields to the superclass. buildPayload later merges the key and those fields
 * into a new object.
 */
package com.drarelia.analyticssdk.entity;

import com.drarelia.analyticssdk.enums.EventType;
import com.drarelia.analyticssdk.utils.EventIdJsonEncoder;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用生命周期事件
 */
public final class AppLifecycleEvent extends AbstractEvent {
    private final String key;
    private final JSONObject fields;

    private AppLifecycleEvent(String key, JSONObject fields) {
        super(EventType.APP_LIFECYCLE.getEvent(), Arrays.asList(key, EventIdJsonEncoder.encodeWithSortedTopLevel(fields)));
        this.key = key;
        this.fields = fields;
    }

    public static AppLifecycleEvent coldStart(long durationMs) {
        // Negative durations become 0. last_exit_type and boot_time are always the fixed values
        // shown.
        return create("cold_start",
                "cold_start_duration_ms", Math.max(0L, durationMs),
                "last_exit_type", "unknown",
                "boot_time", 0);
    }

    public static AppLifecycleEvent foreground(int countInSid, long backgroundDurationMs) {
        return foreground(countInSid);
    }

    /**
     * A count below 1 is raised to 1; for example, 0 and -3 both become 1.
     */
    public static AppLifecycleEvent foreground(int countInSid) {
        return create("foreground",
                "foreground_count_in_sid", Math.max(1, countInSid),
                "is_foreground", 1);
    }

    public static AppLifecycleEvent warmStart(long backgroundDurationMs, String resumeReason) {
        // Only user, push and scheme are kept. Anything else, including null, becomes unknown.
        String reason = ("user".equals(resumeReason) || "push".equals(resumeReason) || "scheme".equals(resumeReason))
                ? resumeReason : "unknown";
        return create("warm_start",
                "background_duration_ms", Math.max(0L, backgroundDurationMs),
                "resume_reason", reason);
    }

    public static AppLifecycleEvent background(long foregroundDurationMs, String lastPageKey) {
        return create("background",
                "is_foreground", 0,
                "foreground_duration_ms", Math.max(0L, foregroundDurationMs),
                "last_active_page_key", lastPageKey == null ? "" : lastPageKey);
    }

    public static AppLifecycleEvent terminate(String lastPageKey, String terminateType, long sessionDurationMs, long terminateTsSeconds) {
        // An unlisted or null type becomes unknown. A timestamp of 0 or less is replaced by the
        // current time in seconds.
        String type = ("user_quit".equals(terminateType) || "system_kill".equals(terminateType) || "app_finish".equals(terminateType))
                ? terminateType : "unknown";
        return create("terminate",
                "last_active_page_key", lastPageKey == null ? "" : lastPageKey,
                "terminate_type", type,
                "session_duration_ms", Math.max(0L, sessionDurationMs),
                "terminate_ts", terminateTsSeconds > 0 ? terminateTsSeconds : System.currentTimeMillis() / 1000L);
    }

    /**
     * Reads pairs two at a time, so an odd trailing name is dropped. A JSONException stops the
     * filling, and the event is built from the entries set so far.
     */
    private static AppLifecycleEvent create(String key, Object... pairs) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                object.put(String.valueOf(pairs[i]), pairs[i + 1]);
            }
        } catch (JSONException ignored) {
        }
        return new AppLifecycleEvent(key, object);
    }

    @Override
    protected JSONObject buildPayload() throws JSONException {
        // lifecycle_event_key goes in first, so a field with the same name would replace it; no
        // factory here uses that name. A new object is built on each call, so the stored fields
        // object is left untouched.
        JSONObject object = new JSONObject();
        object.put("lifecycle_event_key", key);
        Iterator<String> iterator = fields.keys();
        while (iterator.hasNext()) {
            String name = iterator.next();
            object.put(name, fields.opt(name));
        }
        return object;
    }
}
