/*
 * Stand-in for the OAID library's DeviceID (the library is served by no registry reachable here).
 * It answers as a device without Google Play services: getByGms reports an error, and
 * calculateHash is the hex digest of the named algorithm.
 */
package com.github.gzuliyujiang.oaid;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public final class DeviceID {
    private DeviceID() {
    }

    public static String calculateHash(String text, String algorithm) {
        try {
            byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static void getByGms(Context context, IGetter getter) {
        getter.onOAIDGetError(new UnsupportedOperationException("Google Play services are not available"));
    }
}
