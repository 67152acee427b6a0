package com.drarelia.analyticssdk.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event that AnalyticsSdk.track can send: its whole record as JSON.
 */
public interface BaseEvent {
    JSONObject toJson() throws JSONException;
}
