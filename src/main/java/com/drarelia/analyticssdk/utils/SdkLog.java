/*
 * The SDK's switchable log over android.util.Log; it stays quiet until setEnabled(true).
 */
package com.drarelia.analyticssdk.utils;

import android.util.Log;

public final class SdkLog {
    /**
     * Volatile, so a setEnabled call on one thread is seen at once by logging calls on other
     * threads without any locking.
     */
    private static volatile boolean enabled = false;

    /**
     * Private constructor, because every member is static and the class is never instantiated.
     */
    private SdkLog() {
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Each level method reads the flag once and passes tag, message and throwable to the matching
     * android.util.Log call unchanged. When the flag is off, the caller has still built the
     * message string; only the write is skipped.
     */
    public static void d(String tag, String msg) {
        if (enabled) Log.d(tag, msg);
    }

    public static void d(String tag, String msg, Throwable t) {
        if (enabled) Log.d(tag, msg, t);
    }

    public static void i(String tag, String msg) {
        if (enabled) Log.i(tag, msg);
    }

    public static void i(String tag, String msg, Throwable t) {
        if (enabled) Log.i(tag, msg, t);
    }

    public static void w(String tag, String msg) {
        if (enabled) Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable t) {
        if (enabled) Log.w(tag, msg, t);
    }

    public static void e(String tag, String msg) {
        if (enabled) Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        if (enabled) Log.e(tag, msg, t);
    }
}
