/*
 * Holds the event-type whitelist that decides which events may be reported, and keeps the raw
 * config text in a file so it survives restarts. init stores the context, and loadConfigCache then
 * replays the saved text through initWithConfig. That means a cached config and a freshly fetched
 * config pass through the same parseConfig validation. A null set means no whitelist, so
 * everything is allowed. Only a non-empty parsed list replaces it.
 */
package com.drarelia.analyticssdk.manager;

import android.content.Context;

import com.drarelia.analyticssdk.config.SdkConfig;
import com.drarelia.analyticssdk.utils.SdkLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 事件类型白名单配置管理器
 *
 * <p>管理动态获取的事件类型白名单配置。</p>
 *
 * <p><strong>设计原则：</strong></p>
 * <ul>
 *   <li>本地缓存：白名单配置持久化到本地，可从缓存恢复</li>
 *   <li>线程安全：使用 volatile 保证多线程可见性</li>
 *   <li>默认策略：未配置时默认允许所有事件</li>
 * </ul>
 *
 * <p><strong>配置格式：</strong></p>
 * <pre>
 * {"eventList":["trackPV","click","page_info"]}
 * {"enabled_event_types":["trackPV","click","page_info"]}
 * ["trackPV","click","page_info"]
 * </pre>
 */
public class EventTypeConfigManager {

    private static final String TAG = "EventTypeConfigManager";
    /**
     * volatile plus the double check lets getInstance skip locking after first creation while
     * still publishing a fully built instance.
     */
    private static volatile EventTypeConfigManager instance;
    private Context context;
    /** 已启用的事件类型集合；{@code volatile} 保证多线程可见性，{@code null} 表示默认允许所有事件 */
    private volatile Set<String> enabledEventTypes = null;

    /**
     * 获取单例实例
     *
     * @return EventTypeConfigManager 全局单例
     */
    public static EventTypeConfigManager getInstance() {
        if (instance == null) {
            synchronized (EventTypeConfigManager.class) {
                if (instance == null) {
                    instance = new EventTypeConfigManager();
                }
            }
        }
        return instance;
    }

    /** 私有构造，防止外部直接实例化 */
    private EventTypeConfigManager() {
    }

    /**
     * 绑定 Context，仅保存 ApplicationContext，缓存加载由 {@link #loadConfigCache()} 完成
     *
     * @param context 任意 Context，内部会取 ApplicationContext 避免内存泄漏
     */
    public void init(Context context) {
        // Only the context is stored. Nothing is loaded until loadConfigCache is called, and the
        // cache methods skip silently until this has run.
        this.context = context.getApplicationContext();
    }

    /**
     * 更新事件类型白名单配置
     *
     * <p><strong>配置格式：</strong></p>
     * <pre>
     * {"eventList":["trackPV","click"]}
     * </pre>
     *
     * @param configJson JSON 配置字符串，为空则不修改白名单
     */
    public synchronized void initWithConfig(String configJson) {
        if (configJson == null || configJson.trim().isEmpty()) {
            return;
        }
        try {
            Set<String> eventTypes = parseConfig(configJson);
            // A config that parses to an empty set, such as {"other":[]}, or one that throws keeps
            // the previous whitelist and leaves the cache file untouched.
            if (eventTypes != null && !eventTypes.isEmpty()) {
                // The set is fully built before it is assigned, so readers see either the old
                // whole set or the new whole set, never a half-filled one.
                enabledEventTypes = eventTypes;
                // The raw text is cached rather than the parsed set, so a reload re-parses exactly
                // what was accepted.
                saveConfigCache(configJson);
                SdkLog.d(TAG, "事件白名单已配置: " + eventTypes.size() + " 个类型");
            }
        } catch (Exception e) {
            SdkLog.w(TAG, "解析事件白名单失败", e);
        }
    }

    /**
     * 判断事件类型是否允许上报
     *
     * <p>当 {@link #enabledEventTypes} 为 {@code null} 时（未配置白名单），默认允许所有事件;
     * 仅当明确配置白名单后才按白名单过滤。</p>
     *
     * @param eventType 事件类型名称
     * @return true 表示允许上报，false 表示被白名单过滤
     */
    public boolean isEventTypeEnabled(String eventType) {
        if (enabledEventTypes == null) {
            return true;
        }
        // Matching is exact and case-sensitive, so a whitelist containing "click" rejects "Click".
        return enabledEventTypes.contains(eventType);
    }

    /**
     * 重置白名单配置
     *
     * <p>将 {@code enabledEventTypes} 置为 {@code null}，使 {@link #isEventTypeEnabled} 恢复默认允许所有事件的行为</p>
     */
    public void reset() {
        // The cache file is kept, so a later loadConfigCache brings the saved whitelist back.
        enabledEventTypes = null;
    }

    /**
     * 解析支持多种格式的事件白名单配置
     * <ul>
     *   <li>{"eventList":["trackPV","click"]}</li>
     *   <li>{"enabled_event_types":["trackPV","click"]} —— 两个字段同时存在时优先使用</li>
     *   <li>["trackPV","click"] —— 数组格式</li>
     * </ul>
     *
     * @param json 配置 JSON 字符串（已校验非空）
     * @return 白名单集合；未识别到任何字段时返回空集合而非 {@code null}
     * @throws org.json.JSONException 当 JSON 解析失败时抛出
     */
    public static Set<String> parseConfig(String json) throws Exception {
        json = json.trim();
        Set<String> types = new HashSet<>();
        // A leading '[' after trimming selects the bare-array form. Anything else must be a JSON
        // object.
        if (json.startsWith("[")) {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                types.add(array.getString(i));
            }
        } else {
            JSONObject obj = new JSONObject(json);
            JSONArray array = null;
            // enabled_event_types is checked first, so
            // {"eventList":["a"],"enabled_event_types":["b"]} yields {"b"}.
            if (obj.has("enabled_event_types")) {
                array = obj.getJSONArray("enabled_event_types");
            } else if (obj.has("eventList")) {
                array = obj.getJSONArray("eventList");
            }
            // An object with neither key yields an empty set, which initWithConfig ignores.
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    types.add(array.getString(i));
                }
            }
        }
        return types;
    }

    /**
     * 从本地缓存恢复事件白名单
     *
     * <p>文件不存在或内容为空时静默跳过</p>
     */
    public void loadConfigCache() {
        if (context == null) return;
        File cacheFile = new File(context.getFilesDir(), SdkConfig.EVENT_TYPE_CONFIG_CACHE_FILE_NAME);
        // A missing file means nothing was ever saved, and the current whitelist stays as it is.
        if (!cacheFile.exists()) return;
        try (BufferedReader br = new BufferedReader(new FileReader(cacheFile))) {
            StringBuilder content = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) content.append(line);
            String json = content.toString().trim();
            if (!json.isEmpty()) {
                // Replaying through initWithConfig applies the same validation, and also rewrites
                // the cache file with the same text.
                initWithConfig(json);
                SdkLog.d(TAG, "已从缓存恢复事件白名单");
            }
        } catch (Exception e) {
            SdkLog.w(TAG, "读取白名单缓存失败", e);
        }
    }

    /**
     * 缓存事件白名单配置（本地持久化）
     *
     * @param json 完整配置 JSON 字符串
     */
    private void saveConfigCache(String json) {
        if (context == null) return;
        try {
            File cacheFile = new File(context.getFilesDir(), SdkConfig.EVENT_TYPE_CONFIG_CACHE_FILE_NAME);
            try (FileWriter fw = new FileWriter(cacheFile)) {
                // The file is overwritten each time, so it only ever holds the last accepted
                // config.
                fw.write(json);
            }
        } catch (Exception e) {
            SdkLog.w(TAG, "保存白名单缓存失败", e);
        }
    }
}
