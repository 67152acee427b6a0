/*
 * Builds a network state change event whose JSON payload is built once, when the event is
 * constructed. That same object, encoded by EventIdJsonEncoder with its top-level keys sorted, is
 * the only id factor handed to the superclass, and buildPayload returns it unchanged. The public
 * constructor works out is_online from the normalized target type. offlineLost forces both types
 * to "unknown" and is_online to 0.
 */
package com.drarelia.analyticssdk.entity;

import com.drarelia.analyticssdk.enums.EventType;
import com.drarelia.analyticssdk.utils.EventIdJsonEncoder;

import java.util.Collections;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class NetworkStateChangeEvent extends AbstractEvent {

    private final JSONObject payload;

    public NetworkStateChangeEvent(
            String networkType,
            String fromNetworkType,
            int changeCountInSid,
            String carrier
    ) {
        // is_online comes from online(normalize(networkType)): "wifi" gives 1 and anything
        // unrecognized gives -1, so this path never yields 0.
        this(buildData(networkType, fromNetworkType, online(normalize(networkType)), changeCountInSid, carrier));
    }

    public static NetworkStateChangeEvent offlineLost(int changeCountInSid, String carrier) {
        // 0 marks a confirmed loss, distinct from the -1 "unknown" state; normalizeOnline keeps it
        // because 0 is an accepted value.
        return new NetworkStateChangeEvent(buildData("unknown", "unknown", 0, changeCountInSid, carrier));
    }

    private NetworkStateChangeEvent(NetworkData data) {
        // The whole payload is the single factor, so any field added in buildData also changes
        // this factor.
        super(EventType.NETWORK_STATE_CHANGE.getEvent(), Collections.singletonList(
                EventIdJsonEncoder.encodeWithSortedTopLevel(data.payload)));
        payload = data.payload;
    }

    @Override
    protected JSONObject buildPayload() throws JSONException {
        // Returns the stored object itself rather than a copy, so a caller that mutates the result
        // alters this event.
        return payload;
    }

    /** Deprecated no-op. */
    @Deprecated
    public void setOfflineConfirmedForNativeCallback() {
    }

    private static NetworkData buildData(
            String networkType,
            String fromNetworkType,
            int isOnline,
            int changeCountInSid,
            String carrier
    ) {
        JSONObject payload = new JSONObject();
        // A JSONException here is swallowed, and a partly filled payload is kept instead of
        // failing construction.
        try {
            String normalizedType = normalize(networkType);
            payload.put("network_type", normalizedType);
            // A null carrier becomes "", and any other carrier is trimmed.
            payload.put("carrier", carrier == null ? "" : carrier.trim());
            payload.put("from_network_type", normalize(fromNetworkType));
            payload.put("to_network_type", normalizedType);
            // Values outside -1, 0 and 1 fall back to the type rule. For example, 5 with "wifi"
            // becomes 1.
            payload.put("is_online", normalizeOnline(isOnline, normalizedType));
            // The count is at least 1, so 0 or -3 are sent as 1.
            payload.put("change_count_in_sid", Math.max(1, changeCountInSid));
        } catch (JSONException ignored) {
        }
        return new NetworkData(payload);
    }

    public static String normalize(String value) {
        // Matching is done after trimming and lower-casing, so " WiFi " becomes "wifi". Null, ""
        // and unlisted values such as "cellular" become "unknown".
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if ("wifi".equals(normalized) || "ethernet".equals(normalized)
                || "cellular_2g".equals(normalized) || "cellular_3g".equals(normalized)
                || "cellular_4g".equals(normalized) || "cellular_5g".equals(normalized)) {
            return normalized;
        }
        return "unknown";
    }

    private static int normalizeOnline(int value, String networkType) {
        return value == 0 || value == 1 || value == -1 ? value : online(networkType);
    }

    private static int online(String type) {
        return "unknown".equals(type) ? -1 : 1;
    }

    /**
     * Lets the private constructor receive the finished payload through one argument.
     */
    private static final class NetworkData {
        final JSONObject payload;


        NetworkData(JSONObject payload) {
            this.payload = payload;
        }
    }
}
