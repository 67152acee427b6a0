/*
 * Writes event content as JSON text for use as an event-id factor. Nested maps and collections are
 * written in their own iteration order, so the same content gives the same text every time;
 * encodeWithSortedTopLevel also orders the top-level keys.
 */
package com.drarelia.analyticssdk.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class EventIdJsonEncoder {

    private EventIdJsonEncoder() {
    }

    public static String encode(Map<String, ?> map) {
        if (map == null) return "{}";
        return write(new ArrayList<>(map.keySet()), map);
    }

    public static String encodeWithSortedTopLevel(Map<String, ?> map) {
        if (map == null) return "{}";
        List<String> keys = new ArrayList<>(map.keySet());
        keys.removeAll(Collections.singleton(null));
        Collections.sort(keys);
        return write(keys, map);
    }

    public static String encodeWithSortedTopLevel(JSONObject object) {
        if (object == null) return "{}";
        List<String> keys = new ArrayList<>();
        for (Iterator<String> it = object.keys(); it.hasNext(); ) {
            keys.add(it.next());
        }
        Collections.sort(keys);
        JSONObject ordered = new JSONObject();
        try {
            for (String key : keys) {
                ordered.put(key, object.opt(key));
            }
        } catch (JSONException ignored) {
        }
        return ordered.toString();
    }

    private static String write(List<String> keys, Map<String, ?> map) {
        JSONObject ordered = new JSONObject();
        for (String key : keys) {
            if (key == null) continue;
            try {
                ordered.put(key, JSONObject.wrap(map.get(key)));
            } catch (JSONException ignored) {
                // NaN and infinite numbers have no JSON form; they are left out.
            }
        }
        return ordered.toString();
    }
}
