/*
 * Shared helpers for the drama events: they turn a payload map into a string list, apply null and
 * blank defaults, and do strict typed reads from JSON that throw JSONException instead of
 * coercing.
 */
package com.drarelia.analyticssdk.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class EventPayloadSupport {
    private EventPayloadSupport() {}

    /**
     * Iterates in the map's own order, which the shown callers keep stable by passing a
     * LinkedHashMap. An int 3 becomes "3" and null becomes "null".
     */
    static List<String> factors(Map<String, Object> payload) {
        List<String> values = new ArrayList<String>();
        for (Object value : payload.values()) values.add(String.valueOf(value));
        return values;
    }

    static String orEmpty(String value) { return value == null ? "" : value; }

    static String defaultIfBlank(String value, String fallback) {
        return value == null || value.trim().isEmpty() ? fallback : value;
    }

    /**
     * Prefers a nested "payload" object when present, so both wrapped and flat JSON are accepted.
     */
    static JSONObject source(JSONObject json) throws JSONException {
        if (json == null) throw new JSONException("事件 JSON 不能为空");
        JSONObject nested = json.optJSONObject("payload");
        return nested == null ? json : nested;
    }

    /**
     * No coercion: a number stored under the key throws rather than being turned into text.
     */
    static String string(JSONObject json, String key) throws JSONException {
        Object value = json.get(key);
        if (!(value instanceof String)) throw new JSONException(key + " 必须为 String");
        return (String) value;
    }

    static String string(JSONObject json, String key, String fallback) throws JSONException {
        return json.isNull(key) ? fallback : string(json, key);
    }

    /**
     * Only integral boxed types pass, so 3.0 stored as a Double is rejected even though it is
     * whole.
     */
    static long longValue(JSONObject json, String key) throws JSONException {
        Object value = json.get(key);
        if (!(value instanceof Byte || value instanceof Short || value instanceof Integer || value instanceof Long)) {
            throw new JSONException(key + " 必须为整数");
        }
        return ((Number) value).longValue();
    }

    static int integer(JSONObject json, String key) throws JSONException {
        long value = longValue(json, key);
        // Example: 3000000000 fits a long but exceeds Integer.MAX_VALUE, so it throws instead of
        // wrapping.
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) throw new JSONException(key + " 超出整数范围");
        return (int) value;
    }

    /**
     * The fallback applies when the key is missing or JSON null; a value that is present must
     * still pass the strict check.
     */
    static int integer(JSONObject json, String key, int fallback) throws JSONException {
        return json.isNull(key) ? fallback : integer(json, key);
    }
}
