/*
 * A custom event that the app names itself (AnalyticsSdk.trackEvent). Its payload is the app's map,
 * and the map's JSON text is its event-id factor, so the same payload gives the same event_id.
 */
package com.drarelia.analyticssdk.entity;

import com.drarelia.analyticssdk.utils.EventIdJsonEncoder;

import java.util.Collections;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class GenericEvent extends AbstractEvent {
    /** The payload's JSON text, which is also its event-id factor. */
    private final String payloadJson;

    public GenericEvent(String eventName, Map<String, ?> payload) {
        this(eventName, EventIdJsonEncoder.encode(payload));
    }

    private GenericEvent(String eventName, String payloadJson) {
        super(eventName, Collections.singletonList(payloadJson));
        this.payloadJson = payloadJson;
    }

    @Override
    protected JSONObject buildPayload() throws JSONException {
        return new JSONObject(payloadJson);
    }
}
