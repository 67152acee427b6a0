/*
 * Turns SDK start-up options into an SDK_INIT event. The options map is sanitized once, and that
 * same sanitized map feeds both the single id factor handed to AbstractEvent and a JSON payload
 * that is built up front and returned unchanged by every buildPayload call.
 */
package com.drarelia.analyticssdk.entity;

import com.drarelia.analyticssdk.enums.EventType;
import com.drarelia.analyticssdk.utils.EventIdJsonEncoder;
import com.drarelia.analyticssdk.utils.NativePayloadSanitizer;

import java.util.Collections;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class SdkInitEvent extends AbstractEvent {
    private final JSONObject payload;

    public SdkInitEvent(Map<String, ?> initOptions) {
        // Sanitizing before delegating means the encoded id factor and the payload always come
        // from the same map.
        this(NativePayloadSanitizer.sanitizeMap(initOptions), true);
    }

    /** boolean 参数仅用于与公开构造函数区分重载。 */
    private SdkInitEvent(Map<String, Object> nativePayload, boolean ignored) {
        super(EventType.SDK_INIT.getEvent(),
                Collections.singletonList(EventIdJsonEncoder.encode(nativePayload)));
        payload = toJson(nativePayload);
    }

    @Override
    protected JSONObject buildPayload() {
        return payload;
    }

    private static JSONObject toJson(Map<String, ?> source) {
        JSONObject object = new JSONObject();
        if (source == null) {
            return object;
        }
        for (Map.Entry<String, ?> entry : source.entrySet()) {
            if (entry.getKey() == null) {
                continue;
            }
            // An entry the JSON object rejects is dropped silently; null keys are skipped above,
            // and null values are stored as JSONObject.NULL rather than being left out.
            try {
                object.put(entry.getKey(), entry.getValue() == null ? JSONObject.NULL : entry.getValue());
            } catch (JSONException ignored) {
            }
        }
        return object;
    }
}
