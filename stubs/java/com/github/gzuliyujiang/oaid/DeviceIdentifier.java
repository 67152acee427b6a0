/*
 * Stand-in for the OAID library's DeviceIdentifier (the library is served by no registry reachable
 * here). It answers as a device without an OAID service: no IMEI and no OAID, the device's
 * ANDROID_ID, and a GUID made once and kept in the app's private storage.
 */
package com.github.gzuliyujiang.oaid;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

public final class DeviceIdentifier {
    private static final String PREFS = "oaid_device_identifier";

    private DeviceIdentifier() {
    }

    public static void register(Application application) {
    }

    public static String getIMEI(Context context) {
        return "";
    }

    public static String getOAID(Context context) {
        return "";
    }

    public static String getAndroidID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static synchronized String getGUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String guid = prefs.getString("guid", "");
        if (guid.isEmpty()) {
            guid = UUID.randomUUID().toString();
            prefs.edit().putString("guid", guid).commit();
        }
        return guid;
    }
}
