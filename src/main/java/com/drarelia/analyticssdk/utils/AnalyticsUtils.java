/*
 * Keeps the fields shared by every tracked event in static variables, builds them into a map for
 * each event, and derives content-based event ids with MD5. configure or the single-field setters
 * write the static cache. Each call to generateCommonFields reads that cache together with a
 * session id from SessionManager and the current second, so values set later show up in later
 * events. generateEventIdFromCommonFields takes a fixed subset of that map plus event-specific
 * values and hashes them through generateEventId.
 */
package com.drarelia.analyticssdk.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import com.drarelia.analyticssdk.manager.SessionManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * 埋点通用参数组装工具类
 * <p>
 * 负责组装每条埋点共有的公共字段：
 * channel、app_id、uid、sid、client_ts、device、device_id、device_brand、device_model。
 * <p>
 * 使用方式：
 * 1. 在 SDK 初始化时调用 configure() 配置公共字段
 * 2. 调用 generateCommonFields() 获取最新公共字段
 * 3. {@link #generateEventId(List)} 生成基于内容的事件 ID（MD5）
 */
public class AnalyticsUtils {
    
    private static final String TAG = "AnalyticsUtils";
    
    /** 应用ID */
    private static String appId;
    /** 渠道标识（客户端字段） */
    private static String channel;
    /** 当前登录用户ID（未登录时可为空）；登录/切换账号后需及时更新 */
    private static String uid;
    /** 设备类型（如 Android/iOS/Harmony） */
    private static String device;
    /** 设备唯一标识（device_id） */
    private static String deviceId;
    /** 设备品牌 */
    private static String deviceBrand;
    /** 设备型号 */
    private static String deviceModel;
    /** 客户端版本号 */
    private static String clientVersion = "";
    /** User-Agent */
    private static String userAgent = "";
    /** 操作系统名称 */
    private static String systemName = "Android";
    /** 操作系统版本号 */
    private static String systemVersion = "";
    /** 设备指纹 Hash */
    private static String deviceFingerprint = "";
    /** 指纹版本号 */
    private static final String FP_VERSION = "1";
    /** Application context kept by configure, for the device readings below */
    private static volatile Context appContext;
    /** Whether the host app is debuggable */
    private static volatile boolean debugMode = false;

    /**
     * Keeps the context for the device readings, takes the user agent of the runtime, then sets the
     * common fields as the seven-argument form does.
     */
    public static void configure(Context context, String appId, String channel, String uid, String device,
                                 String deviceId, String deviceBrand, String deviceModel) {
        appContext = context == null ? null : context.getApplicationContext();
        String agent = System.getProperty("http.agent");
        userAgent = agent == null ? "" : agent;
        configure(appId, channel, uid, device, deviceId, deviceBrand, deviceModel);
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    /** The app version is the client_version common field. */
    public static void setAppVersion(String appVersion) {
        setClientVersion(appVersion);
    }

    public static String getAppVersion() {
        return clientVersion;
    }

    /** The device part of the common fields; the fingerprint is read as it stands now. */
    public static Map<String, String> getDeviceCommonFields() {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("device", device != null ? device : "");
        fields.put("device_id", deviceId != null ? deviceId : "");
        fields.put("device_brand", deviceBrand != null ? deviceBrand : "");
        fields.put("device_model", deviceModel != null ? deviceModel : "");
        fields.put("system_name", systemName);
        fields.put("system_version", systemVersion);
        fields.put("user_agent", userAgent);
        String fingerprint = DeviceFingerprintUtil.getFingerprint();
        fields.put("device_fingerprint", fingerprint.isEmpty() ? deviceFingerprint : fingerprint);
        return fields;
    }

    /** Locale, time zone, network and screen of the device, for sdk_init; -1 or "unknown" where a reading fails. */
    public static Map<String, Object> getSdkInitEnvironmentFields() {
        Map<String, Object> fields = new LinkedHashMap<>();
        Context context = appContext;
        String language = "unknown";
        int width = -1, height = -1, dpi = -1;
        float ratio = -1f;
        try {
            Locale locale = context.getResources().getConfiguration().getLocales().get(0);
            language = locale.toLanguageTag();
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            width = metrics.widthPixels;
            height = metrics.heightPixels;
            dpi = metrics.densityDpi;
            ratio = metrics.density;
        } catch (Exception ignored) {
        }
        fields.put("language", language);
        fields.put("timezone", TimeZone.getDefault().getID());
        fields.put("network_type", networkType(context));
        fields.put("screen_width", width);
        fields.put("screen_height", height);
        fields.put("screen_dpi", dpi);
        fields.put("device_pixel_ratio", ratio);
        fields.put("orientation", orientation(context));
        fields.put("cpu_cores", Runtime.getRuntime().availableProcessors());
        int memoryGb = -1;
        try {
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
            if (info.totalMem > 0) memoryGb = (int) Math.max(1L, Math.round(info.totalMem / (1024.0 * 1024 * 1024)));
        } catch (Exception ignored) {
        }
        fields.put("device_memory_gb", memoryGb);
        return fields;
    }

    /** What the device shows now, for the session summary; -1 or "unknown" where a reading fails. */
    public static Map<String, Object> getRuntimeObservationFields() {
        Map<String, Object> fields = new LinkedHashMap<>();
        Context context = appContext;
        fields.put("orientation", orientation(context));
        int brightness = -1;
        try {
            brightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception ignored) {
        }
        fields.put("screen_brightness", brightness);
        int volume = -1;
        try {
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            if (max > 0) volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / max;
        } catch (Exception ignored) {
        }
        fields.put("volume", volume);
        int screenOn = -1;
        try {
            screenOn = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isInteractive() ? 1 : 0;
        } catch (Exception ignored) {
        }
        fields.put("is_screen_on", screenOn);
        int level = -1, charging = -1;
        String state = "unknown";
        try {
            Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int raw = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            if (raw >= 0 && scale > 0) level = raw * 100 / scale;
            int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL ? 1 : 0;
            state = status == BatteryManager.BATTERY_STATUS_CHARGING ? "charging"
                    : status == BatteryManager.BATTERY_STATUS_DISCHARGING ? "discharging"
                    : status == BatteryManager.BATTERY_STATUS_FULL ? "full"
                    : status == BatteryManager.BATTERY_STATUS_NOT_CHARGING ? "not_charging" : "unknown";
        } catch (Exception ignored) {
        }
        fields.put("battery_level", level);
        fields.put("is_charging", charging);
        fields.put("battery_state", state);
        return fields;
    }

    private static String orientation(Context context) {
        try {
            int value = context.getResources().getConfiguration().orientation;
            return value == Configuration.ORIENTATION_LANDSCAPE ? "landscape"
                    : value == Configuration.ORIENTATION_PORTRAIT ? "portrait" : "unknown";
        } catch (Exception e) {
            return "unknown";
        }
    }

    /** wifi, ethernet, cellular_2g to cellular_5g, or unknown. */
    private static String networkType(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return NetworkTypeUtil.fromCapabilities(context,
                    manager.getNetworkCapabilities(manager.getActiveNetwork()));
        } catch (Exception ignored) {
        }
        return "unknown";
    }

    /**
     * 配置公共字段（SDK 初始化时调用）
     *
     * @param appId        应用ID
     * @param channel      渠道标识（字符串，不是数字）
     * @param uid          用户ID（未登录传空或空字符串）
     * @param device       设备类型（Android/iOS）
     * @param deviceId     设备ID
     * @param deviceBrand  设备品牌（如：Xiaomi/Apple）
     * @param deviceModel  设备型号（如：MI 9/iPhone8）
     */
    public static void configure(String appId, String channel, String uid, String device, String deviceId, 
                                String deviceBrand, String deviceModel) {
        AnalyticsUtils.appId = appId;
        AnalyticsUtils.channel = channel;
        AnalyticsUtils.uid = uid;
        AnalyticsUtils.device = device;
        AnalyticsUtils.deviceId = deviceId;
        AnalyticsUtils.deviceBrand = deviceBrand;
        AnalyticsUtils.deviceModel = deviceModel;
        // 初始化系统相关公共参数
        AnalyticsUtils.systemName = "Android";
        // The system version comes from the platform at configure time. The fingerprint is only
        // read here, so DeviceFingerprintUtil.initialize must run first or the field stays empty.
        AnalyticsUtils.systemVersion = Build.VERSION.RELEASE;
        // 读取已计算的设备指纹
        AnalyticsUtils.deviceFingerprint = DeviceFingerprintUtil.getFingerprint();
    }
    
    /**
     * 配置公共字段（简化版，仅设置 appId，其余字段置空）
     * <p>
     * 后续可通过 setUid / setChannel 等接口按需更新单个字段。
     *
     * @param appId      应用ID
     */
    public static void configure(String appId) {
        // Passes null for every other field, which wipes values set earlier, so call this before
        // setUid or setChannel, not after.
        AnalyticsUtils.configure(appId, null, null, null, null, null, null);
    }
    
    /**
     * 仅更新当前登录用户 ID（uid）
     * <p>
     * 调用时机：
     * - 登录成功、恢复会话或切换账号后，需要把最新的 uid 立刻同步到公共字段中。
     * - 后续触发 generateCommonFields 时会自动带上最新 uid。
     *
     * @param newUid 最新的用户ID；未登录时可传 null 或空字符串
     */
    public static void setUid(String newUid) {
        AnalyticsUtils.uid = newUid;
    }
    
    /**
     * 仅更新 channel（公共字段，非事件）
     * <p>
     * 只更新 channel，不单独产生事件；后续生成的公共字段会携带新的 channel。
     *
     * @param newChannel 渠道标识（非空建议）
     */
    public static void setChannel(String newChannel) {
        AnalyticsUtils.channel = newChannel;
    }

    /**
     * 仅更新 clientVersion（公共字段，非事件）
     *
     * @param newClientVersion 客户端版本号；传 null 则按空字符串处理
     */
    public static void setClientVersion(String newClientVersion) {
        // null becomes "" here, while setUid and setChannel store null as given; the getters and
        // the common-field map turn null into "" anyway.
        clientVersion = newClientVersion != null ? newClientVersion : "";
    }
    
    /**
     * 清空当前 uid（退出登录 / 切换账号时可调用）
     * <p>
     * 只修改公共字段中的 uid，不会单独生成事件。
     */
    public static void clearUid() {
        // Stores "" rather than null; either way getUid and the map report "".
        AnalyticsUtils.uid = "";
    }

    /**
     * 重置通用工具的静态状态
     * <p>
     * 用于测试环境或需要重新初始化 SDK 的场景。
     */
    public static void reset() {
        // Everything returns to its declared default; the session id lives in SessionManager and
        // is not touched here.
        appId = null;
        channel = null;
        uid = null;
        device = null;
        deviceId = null;
        deviceBrand = null;
        deviceModel = null;
        userAgent = "";
        systemName = "Android";
        systemVersion = "";
        deviceFingerprint = "";
        clientVersion = "";
    }

    /**
     * 获取当前缓存的 uid，若未登录则返回空字符串。
     *
     * @return 当前 uid，null 时返回空字符串
     */
    public static String getUid() {
        // The getters map null to "", so callers never see null.
        return uid != null ? uid : "";
    }

    /**
     * 获取当前缓存的 channel，若未设置则返回空字符串。
     *
     * @return 当前 channel，null 时返回空字符串
     */
    public static String getChannel() {
        return channel != null ? channel : "";
    }

    /**
     * 获取当前 appId，若未配置则返回空字符串。
     *
     * @return 当前 appId，null 时返回空字符串
     */
    public static String getAppId() {
        return appId != null ? appId : "";
    }
    
    /**
     * 基于最新公共字段生成通用字段
     * <p>
     * 内部动态获取 channel/app_id/uid/device/device_id/device_brand/device_model/sid/client_ts，
     * 确保每次调用都反映最新的用户信息和时间戳。
     * <p>
     * 生成规则：
     * - sid：通过 SessionManager.getInstance().getSessionId() 获取
     * - client_ts：System.currentTimeMillis() / 1000L（秒级时间戳）
     *
     * @param eventType 事件类型
     */
    public static Map<String, Object> generateCommonFields(String eventType) {
        try {
            // 生成客户端时间戳（秒级）
            long clientTsSeconds = System.currentTimeMillis() / 1000L;
            
            // 获取 sid（通过 SessionManager）
            String sid;
            try {
                SessionManager sessionManager = SessionManager.getInstance();
                // Reading the sid can itself start a new session when the last activity is over 30
                // minutes old, which fires session listeners from inside event building.
                sid = sessionManager.getSessionId();
            } catch (Exception e) {
                // The fallback id is built from the current milliseconds and differs on every
                // call, so such events share no session.
                sid = "fallback_" + System.currentTimeMillis();
            }
            
            // 组装返回对象
            Map<String, Object> result = new HashMap<>();
            // event 为事件类型
            result.put("event", eventType);
            // 以下为公共字段（均从当前静态缓存中读取，确保最新）
            result.put("channel", channel != null ? channel : "");
            result.put("app_id", appId != null ? appId : "");
            result.put("uid", uid != null ? uid : "");
            result.put("sid", sid);  // 通过 SessionManager 获取 sid
            // Truncated seconds, stored as a Long: 12,999 ms gives 12. Event id generation later
            // uses its decimal text.
            result.put("client_ts", clientTsSeconds);  // 秒级时间戳
            // 设备公共字段
            result.put("device", device != null ? device : "");
            result.put("device_id", deviceId != null ? deviceId : "");
            result.put("device_brand", deviceBrand != null ? deviceBrand : "");
            result.put("device_model", deviceModel != null ? deviceModel : "");
            // 系统与指纹公共参数
            result.put("user_agent", userAgent);
            result.put("system_name", systemName);
            result.put("system_version", systemVersion);
            result.put("device_fingerprint", deviceFingerprint);
            result.put("fp_version", FP_VERSION);
            result.put("client_version", clientVersion);
            
            return result;
        } catch (Exception e) {
            // The fallback map carries only event, sid and client_ts; when it is hashed for an id,
            // every other common key reads as "".
            Log.e(TAG, "generateCommonFields 异常", e);
            // 降级：返回最小字段集合
            Map<String, Object> fallback = new HashMap<>();
            fallback.put("event", eventType);
            fallback.put("sid", "fallback_" + System.currentTimeMillis());
            fallback.put("client_ts", System.currentTimeMillis() / 1000L);
            return fallback;
        }
    }
    
    /**
     * 根据 common fields 生成 event_id（通用方法）
     * <p>
     * 这个方法基于 common fields 中的因子和事件特有因子生成 event_id。
     * <p>
     * 因子顺序（固定）：
     * <ol>
     *   <li>event（事件类型）</li>
     *   <li>app_id</li>
     *   <li>channel</li>
     *   <li>uid</li>
     *   <li>device</li>
     *   <li>device_id</li>
     *   <li>device_brand</li>
     *   <li>device_model</li>
     *   <li>client_ts</li>
     *   <li>sid</li>
     *   <li>include_fields 中的事件特有字段（按传入顺序）</li>
     * </ol>
     *
     * @param commonFields   通用字段
     * @param includeFields  事件特有字段的列表（顺序决定 event_id 生成顺序）
     * @return               hex(md5(join('|', hex(md5(each field)))))
     */
    public static String generateEventIdFromCommonFields(Map<String, Object> commonFields, List<String> includeFields) {
        // 构建公共因子列表（固定顺序）
        List<String> fields = new ArrayList<>();
        
        // 公共因子（固定顺序，不可变）
        String[] commonFieldKeys = new String[]{
            "event", "app_id", "channel", "uid", 
            "device", "device_id", "device_brand", "device_model",
            "client_ts", "sid"
        };
        
        // 按固定顺序添加公共因子
        for (String key : commonFieldKeys) {
            // Missing or null values become "", so the ten common factors always keep the same
            // count and positions.
            Object value = commonFields.get(key);
            // The event-specific values follow in the caller's order; reordering or adding one
            // changes every resulting id.
            fields.add(value != null ? value.toString() : "");
        }
        
        // 添加事件特有字段（按传入顺序）
        fields.addAll(includeFields);
        
        // 调用通用 generateEventId 方法生成 event_id
        return generateEventId(fields);
    }
    
    /**
     * 使用 MD5 生成事件ID（通用方法）
     * <p>
     * Hash 规则：
     *  - 对每个字段先做 md5(field) 得到 hex，再把所有字段的 hex 用 '|' 拼接后再做一次 md5，
     *    最终结果用 hex 编码。
     *  - 异常时使用 hashCode 备选方案，再失败则使用时间戳。
     *
     * @param fields 按固定顺序传入的字段列表
     * @return MD5 十六进制字符串，异常时返回备选 ID
     */
    public static String generateEventId(List<String> fields) {
        try {
            // Example: fields ["a","b"] give two 32-character hex digests, joined into a
            // 65-character string whose MD5 is the 32-character result. An empty list hashes the
            // empty string.
            MessageDigest md = MessageDigest.getInstance("MD5");
            // 第一步：每个字段单独 md5
            List<String> partStrs = new ArrayList<>();
            for (String f : fields) {
                md.reset();
                // A null element throws here and sends the call to the hashCode fallback, where
                // String.join writes it as "null".
                byte[] digest = md.digest(f.getBytes(StandardCharsets.UTF_8));
                partStrs.add(toHex(digest));
            }
            // 第二步：拼接 + '|'
            String joined = String.join("|", partStrs);
            // 第三步：整体 md5
            md.reset();
            byte[] finalDigest = md.digest(joined.getBytes(StandardCharsets.UTF_8));
            return toHex(finalDigest);
        } catch (Exception e) {
            Log.e(TAG, "generateEventId 异常，使用 hashCode 备选", e);
            try {
                String raw = String.join("|", fields);
                // The "h" and "t" prefixes are not hex digits, so fallback ids can never match the
                // all-hex MD5 form.
                return "h" + Math.abs(raw.hashCode());
            } catch (Exception ex) {
                return "t" + System.currentTimeMillis();
            }
        }
    }
    
    
    /**
     * 字节数组转十六进制字符串
     */
    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // "%02x" prints a negative byte by its unsigned value, so (byte)0xAB gives "ab" and
            // each byte becomes exactly two lowercase digits.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
    
    /**
     * 将页面 Key 去掉前缀斜杠
     * 例如："/gjj/BizTransferResultPage" → "gjj/BizTransferResultPage"
     *
     * @param pageKey 原始页面 Key
     * @return 去掉前缀斜杠后的路径
     */
    public static String formatPageKey(String pageKey) {
        // null and a lone "/" come back unchanged, and only one leading slash is removed, so "//a"
        // becomes "/a".
        if (pageKey == null || pageKey.equals("/")) {
            return pageKey;
        }
        return pageKey.startsWith("/") ? pageKey.substring(1) : pageKey;
    }
}
