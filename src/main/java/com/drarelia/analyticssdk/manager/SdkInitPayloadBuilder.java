/*
 * Assembles a flat, ordered map of device and environment facts for an "sdk_init" event. build
 * starts with fixed labels and the environment values from AnalyticsUtils, then merges several
 * groups of fields, each produced by its own system probe. Every probe catches its own failures
 * and puts in a default, so one missing service never aborts the payload. Defaults use -1 for
 * unknown numbers and flags, "unknown" or "" for text, and 1 or 0 for known flags. Later puts
 * overwrite earlier keys, so the order of the calls in build decides which source wins.
 */
package com.drarelia.analyticssdk.manager;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.drarelia.analyticssdk.utils.AnalyticsUtils;
import com.drarelia.analyticssdk.utils.OaidDeviceIdentifier;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class SdkInitPayloadBuilder {

    private SdkInitPayloadBuilder() {
    }

    public static Map<String, Object> build(Context context, boolean isDebug) {
        // Same as the three-argument form with no advertising identifiers, so every id placeholder
        // stays empty.
        return build(context, isDebug, Collections.emptyMap());
    }

    public static Map<String, Object> build(
            Context context,
            boolean isDebug,
            Map<String, Object> advertisingFields
    ) {
        AnalyticsUtils.generateCommonFields("sdk_init");
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("platform", "flutter");
        payload.put("os_family", "android");
        payload.put("device_type", "phone");
        // Missing or blank environment entries fall back to "unknown" or -1 through text and
        // number.
        Map<String, Object> environment = AnalyticsUtils.getSdkInitEnvironmentFields();
        payload.put("language", text(environment.get("language"), "unknown"));
        payload.put("timezone", text(environment.get("timezone"), "unknown"));
        payload.put("network_type", normalizedNetwork(environment.get("network_type")));
        payload.put("screen_width", number(environment.get("screen_width"), -1));
        payload.put("screen_height", number(environment.get("screen_height"), -1));
        payload.put("screen_dpi", number(environment.get("screen_dpi"), -1));
        payload.put("device_pixel_ratio", devicePixelRatio(environment.get("device_pixel_ratio")));
        payload.put("orientation", text(environment.get("orientation"), "unknown"));
        // cpu_cores and device_memory_gb set here only fix the key position in the LinkedHashMap.
        // hardwareCapabilityFields always returns both keys, so its values replace these.
        payload.put("cpu_cores", number(environment.get("cpu_cores"), -1));
        payload.put("device_memory_gb", number(environment.get("device_memory_gb"), -1));
        payload.put("flutter_build_mode", isDebug ? "debug" : "release");
        payload.put("is_debug", isDebug ? 1 : 0);
        payload.putAll(hardwareCapabilityFields(context));
        payload.putAll(telephonyFields(context));
        payload.putAll(storageFields(context));
        payload.putAll(networkStateFields(context));
        payload.put("activation_time", activationTime(context));
        payload.put("install_source", installSource(context));
        // The raw id is sent as android_id_o and in hashed form as android_id. Its status is
        // "unavailable" only when reading failed or returned blank.
        String androidId = readAndroidId(context);
        payload.put("android_id", OaidDeviceIdentifier.hashIdentifier(androidId));
        payload.put("android_id_o", androidId);
        payload.put("android_id_status", androidId.isEmpty() ? "unavailable" : "available");
        // Empty placeholders ensure these keys always exist; entries in advertisingFields replace
        // them, and keys not listed here are added as well.
        payload.put("oaid", "");
        payload.put("oaid_o", "");
        payload.put("aaid", "");
        payload.put("aaid_o", "");
        payload.put("guid", "");
        payload.put("guid_o", "");
        if (advertisingFields != null) {
            payload.putAll(advertisingFields);
        }
        payload.put("brand", safe(Build.BRAND));
        payload.put("manufacturer", safe(Build.MANUFACTURER));
        payload.put("model", safe(Build.MODEL));
        payload.put(
                "abi",
                Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0
                        ? Build.SUPPORTED_ABIS[0]
                        : "unknown"
        );
        // The debug, sensor, root and baseband fields come after the advertising merge, so
        // advertisingFields cannot override them.
        payload.putAll(debugStateFields(context));
        payload.putAll(sensorFields(context));
        payload.put("is_rooted", rootedState());
        payload.put("has_baseband", hasBaseband());
        payload.put("build_hardware", safe(Build.HARDWARE));
        payload.put("build_product", safe(Build.PRODUCT));
        payload.put("build_fingerprint", safe(Build.FINGERPRINT));
        return payload;
    }

    /**
     * Returns the pixel ratio scaled by 100 and rounded: 2.625 becomes 263, and 275 stays 275.
     * Null, NaN, infinity and unparseable text all give -1.
     */
    static int devicePixelRatio(Object rawValue) {
        if (rawValue == null) {
            return -1;
        }
        try {
            double value = rawValue instanceof Number
                    ? ((Number) rawValue).doubleValue()
                    : Double.parseDouble(String.valueOf(rawValue).trim());
            if (Double.isNaN(value) || Double.isInfinite(value)) {
                return -1;
            }
            // Values above 10 are taken as already scaled by 100.
            return (int) Math.round(value > 10 ? value : value * 100D);
        } catch (Exception ignored) {
            return -1;
        }
    }

    private static int number(Object rawValue, int fallback) {
        if (rawValue instanceof Number) {
            // Numbers are truncated toward zero, so 2.9 becomes 2.
            return ((Number) rawValue).intValue();
        }
        try {
            // Null becomes the text "null" and fails to parse, as does a decimal string such as
            // "3.5", and both return the fallback.
            return Integer.parseInt(String.valueOf(rawValue).trim());
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static String text(Object rawValue, String fallback) {
        String value = rawValue == null ? "" : String.valueOf(rawValue).trim();
        return value.isEmpty() ? fallback : value;
    }

    private static String normalizedNetwork(Object rawValue) {
        // Only the six listed labels pass through unchanged. Any other value, including a bare
        // "cellular", becomes "unknown".
        String value = text(rawValue, "unknown");
        return "wifi".equals(value)
                || "ethernet".equals(value)
                || "cellular_2g".equals(value)
                || "cellular_3g".equals(value)
                || "cellular_4g".equals(value)
                || "cellular_5g".equals(value)
                ? value
                : "unknown";
    }

    private static String readAndroidId(Context context) {
        try {
            String value = Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // Null becomes "" so the status check in build can rely on isEmpty.
            return value == null ? "" : value.trim();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Each probe has its own try block, so a failure leaves only its own keys at -1.
     */
    private static Map<String, Object> hardwareCapabilityFields(Context context) {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("cpu_cores", -1);
        values.put("device_memory_gb", -1);
        values.put("touch_support", -1);
        values.put("max_touch_points", -1);
        try {
            // Clamped to at least 1 core.
            values.put("cpu_cores", Math.max(1, Runtime.getRuntime().availableProcessors()));
        } catch (Throwable ignored) {
        }
        try {
            ActivityManager activityManager =
                    (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(info);
                // totalMem is floored to whole GiB, so about 5.5 GiB reports 5, and a non-positive
                // value reports -1.
                values.put("device_memory_gb", bytesToGb(info.totalMem));
            }
        } catch (Throwable ignored) {
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            boolean hasTouch = packageManager.hasSystemFeature("android.hardware.touchscreen");
            values.put("touch_support", hasTouch ? 1 : 0);
            // Feature checks run from the richest downward: jazzhand gives 5, distinct or basic
            // multitouch gives 2, a plain touchscreen gives 1, and no touchscreen gives 0.
            int touchPoints = packageManager.hasSystemFeature(
                    "android.hardware.touchscreen.multitouch.jazzhand")
                    ? 5
                    : packageManager.hasSystemFeature(
                            "android.hardware.touchscreen.multitouch.distinct")
                    ? 2
                    : packageManager.hasSystemFeature("android.hardware.touchscreen.multitouch")
                    ? 2
                    : hasTouch ? 1 : 0;
            values.put("max_touch_points", touchPoints);
        } catch (Throwable ignored) {
        }
        return values;
    }

    private static Map<String, Object> telephonyFields(Context context) {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("carrier", "");
        values.put("mcc", "unknown");
        values.put("mnc", "unknown");
        values.put("has_sim", -1);
        try {
            TelephonyManager telephonyManager =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager == null) {
                // Without a telephony service all four defaults are returned unchanged.
                return values;
            }
            values.put("carrier", telephonyManager.getSimOperatorName() == null
                    ? "" : telephonyManager.getSimOperatorName());
            String operator = telephonyManager.getSimOperator() == null
                    ? "" : telephonyManager.getSimOperator();
            // The first three digits of the SIM operator code are the MCC and the rest the MNC.
            // "310260" gives "310" and "260", while "310" sets only the MCC. Shorter codes leave
            // both as "unknown".
            if (operator.length() >= 3) {
                values.put("mcc", operator.substring(0, 3));
            }
            if (operator.length() > 3) {
                values.put("mnc", operator.substring(3));
            }
            int state = telephonyManager.getSimState();
            // READY maps to 1 and ABSENT to 0. Any other state, such as locked or unknown, stays
            // -1.
            values.put(
                    "has_sim",
                    state == TelephonyManager.SIM_STATE_READY
                            ? 1
                            : state == TelephonyManager.SIM_STATE_ABSENT ? 0 : -1
            );
        } catch (Throwable ignored) {
        }
        return values;
    }

    private static Map<String, Object> storageFields(Context context) {
        Map<String, Object> values = new LinkedHashMap<>();
        try {
            // Sizes describe the partition that holds the app's data directory. Both keys get -1
            // if the stat fails.
            StatFs statFs = new StatFs(context.getApplicationInfo().dataDir);
            values.put("storage", bytesToGb(statFs.getTotalBytes()));
            values.put("available_storage", bytesToGb(statFs.getAvailableBytes()));
        } catch (Throwable ignored) {
            values.put("storage", -1);
            values.put("available_storage", -1);
        }
        return values;
    }

    private static Map<String, Object> networkStateFields(Context context) {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("vpn_enabled", -1);
        values.put("proxy_enabled", -1);
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities capabilities = cm == null
                    ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
            // vpn_enabled becomes 1 only when the active network's capabilities include the VPN
            // transport, and stays -1 if they cannot be read.
            if (capabilities != null) {
                values.put("vpn_enabled",
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ? 1 : 0);
            }
        } catch (Throwable ignored) {
        }
        try {
            // Proxy detection uses only the JVM http.proxyHost property: a non-blank value gives
            // 1, otherwise 0.
            String proxyHost = System.getProperty("http.proxyHost");
            values.put("proxy_enabled", proxyHost == null || proxyHost.trim().isEmpty() ? 0 : 1);
        } catch (Throwable ignored) {
        }
        return values;
    }

    private static Map<String, Object> debugStateFields(Context context) {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("developer_options_enabled", -1);
        values.put("adb_enabled", -1);
        values.put("usb_debug_enabled", -1);
        try {
            // A setting that is absent reads as 0, so the result is 0 rather than -1 unless the
            // read itself throws.
            values.put("developer_options_enabled",
                    Settings.Global.getInt(
                            context.getContentResolver(),
                            Settings.Global.DEVELOPMENT_SETTINGS_ENABLED,
                            0
                    ) == 1 ? 1 : 0);
        } catch (Throwable ignored) {
        }
        try {
            int enabled = Settings.Global.getInt(
                    context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1 ? 1 : 0;
            values.put("adb_enabled", enabled);
            // Both keys report the same ADB_ENABLED value.
            values.put("usb_debug_enabled", enabled);
        } catch (Throwable ignored) {
        }
        return values;
    }

    private static Map<String, Object> sensorFields(Context context) {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("sensor_count_supported", -1);
        values.put("has_accelerometer", -1);
        values.put("has_gyroscope", -1);
        values.put("has_magnetometer", -1);
        values.put("has_light_sensor", -1);
        values.put("has_proximity_sensor", -1);
        try {
            SensorManager sensorManager =
                    (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager == null) {
                return values;
            }
            // If a call throws partway through, keys already filled keep their values and the rest
            // stay -1.
            values.put("sensor_count_supported", sensorManager.getSensorList(
                    Sensor.TYPE_ALL).size());
            values.put("has_accelerometer", sensorManager.getDefaultSensor(
                    Sensor.TYPE_ACCELEROMETER) == null ? 0 : 1);
            values.put("has_gyroscope", sensorManager.getDefaultSensor(
                    Sensor.TYPE_GYROSCOPE) == null ? 0 : 1);
            values.put("has_magnetometer", sensorManager.getDefaultSensor(
                    Sensor.TYPE_MAGNETIC_FIELD) == null ? 0 : 1);
            values.put("has_light_sensor", sensorManager.getDefaultSensor(
                    Sensor.TYPE_LIGHT) == null ? 0 : 1);
            values.put("has_proximity_sensor", sensorManager.getDefaultSensor(
                    Sensor.TYPE_PROXIMITY) == null ? 0 : 1);
        } catch (Throwable ignored) {
        }
        return values;
    }

    private static String installSource(Context context) {
        try {
            // On API 30 and later the installer comes from getInstallSourceInfo, reached by
            // reflection, with null mapped to "". Older releases return getInstallerPackageName's
            // result directly. Any failure gives "".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Object info = context.getPackageManager().getClass()
                        .getMethod("getInstallSourceInfo", String.class)
                        .invoke(context.getPackageManager(), context.getPackageName());
                Object value = info.getClass().getMethod("getInstallingPackageName")
                        .invoke(info);
                return value == null ? "" : String.valueOf(value);
            }
            return context.getPackageManager()
                    .getInstallerPackageName(context.getPackageName());
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static long activationTime(Context context) {
        try {
            SharedPreferences prefs = context.getApplicationContext()
                    .getSharedPreferences("analytics_sdk_activation", Context.MODE_PRIVATE);
            // The first call stores the current time in seconds in private preferences, and every
            // later call returns that same stored value.
            long value = prefs.getLong("activation_time", 0L);
            if (value > 0L) {
                return value;
            }
            value = System.currentTimeMillis() / 1000L;
            // commit writes synchronously, so the value is persisted before it is returned.
            prefs.edit().putLong("activation_time", value).commit();
            return value;
        } catch (Throwable ignored) {
            // 0 means the time could not be read or stored.
            return 0L;
        }
    }

    private static int hasBaseband() {
        try {
            String version = Build.getRadioVersion();
            // A blank or "unknown" radio version gives -1, and any other value gives 1; this
            // method never returns 0.
            return version == null || version.trim().isEmpty()
                    || "unknown".equalsIgnoreCase(version.trim()) ? -1 : 1;
        } catch (Throwable ignored) {
            return -1;
        }
    }

    private static int rootedState() {
        try {
            String tags = Build.TAGS == null ? "" : Build.TAGS;
            // Build tags containing "test-keys" count as rooted before any file is checked.
            if (tags.contains("test-keys")) {
                return 1;
            }
            String[] paths = new String[]{
                    "/system/app/Superuser.apk",
                    "/sbin/su",
                    "/system/bin/su",
                    "/system/xbin/su",
                    "/data/local/xbin/su",
                    "/data/local/bin/su",
                    "/system/sd/xbin/su",
                    "/system/bin/failsafe/su",
                    "/data/local/su"
            };
            // Returns 1 on the first path that exists, and 0 only when none of them exist.
            for (String path : paths) {
                if (new File(path).exists()) {
                    return 1;
                }
            }
            return 0;
        } catch (Throwable ignored) {
            // A failure while checking, such as a security exception, gives -1 rather than a
            // verdict.
            return -1;
        }
    }

    private static long bytesToGb(long bytes) {
        // Integer division floors to whole GiB, and zero or negative input gives -1.
        return bytes <= 0L ? -1L : bytes / (1024L * 1024L * 1024L);
    }

    private static String safe(String value) {
        // Null or blank becomes "unknown"; other values are returned untrimmed.
        return value == null || value.trim().isEmpty() ? "unknown" : value;
    }
}
