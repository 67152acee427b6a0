/*
 * Lets tests in the core package ask EventTypeConfigManager whether an event type is currently
 * enabled.
 */
package com.drarelia.analyticssdk.core;

import com.drarelia.analyticssdk.manager.EventTypeConfigManager;

final class EventTypeConfigManagerAccess {
    private EventTypeConfigManagerAccess() {
    }

    static boolean enabled(String event) {
        return EventTypeConfigManager.getInstance().isEventTypeEnabled(event);
    }
}
