/*
 * A custom event that the app names itself (AnalyticsSdk.trackEvent). Its payload is the app's map,
 * and the map's JSON text is its event-id factor, so the same payload gives the same event_id.
 */
package com.drarelia.analyticssdk.entity;

import com.drarelia.analyticssdk.utils.EventIdJsonEncoder;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class GenericEvent extends AbstractEvent {
    private final Map<String, ?> payload;

    public GenericEvent(String eventName, Map<String, ?> payload) {
        super(eventName, Collections.singletonList(EventIdJsonEncoder.encode(payload)));
        this.payload = payload == null ? Collections.<String, Object>emptyMap() : new LinkedHashMap<>(payload);
    }

    @Override
    protected JSONObject buildPayload() throws JSONException {
        return new JSONObject(EventIdJsonEncoder.encode(payload));
    }
}
