/*
 * Sends a move to a page. The key, passed through AnalyticsUtils.formatPageKey, and the name go
 * into the payload and, in that order, into the event-id factors given to AbstractEvent.
 */
package com.drarelia.analyticssdk.entity;

import com.drarelia.analyticssdk.enums.EventType;
import com.drarelia.analyticssdk.utils.AnalyticsUtils;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A move to another page (AnalyticsSdk.trackNavigation, a tab switch).
 */
public final class NavigationEvent extends AbstractEvent {
    private final String pageKey;
    private final String pageName;

    public NavigationEvent(String pageKey, String pageName) {
        // The key is formatted again for the field, so the payload and the factors carry the same
        // key.
        super(EventType.NAVIGATION.getEvent(),
                Arrays.asList(key(pageKey), EventPayloadSupport.orEmpty(pageName)));
        this.pageKey = key(pageKey);
        this.pageName = EventPayloadSupport.orEmpty(pageName);
    }

    @Override
    protected JSONObject buildPayload() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("page_key", pageKey);
        object.put("page_name", pageName);
        return object;
    }

    private static String key(String value) {
        return AnalyticsUtils.formatPageKey(EventPayloadSupport.orEmpty(value));
    }
}
