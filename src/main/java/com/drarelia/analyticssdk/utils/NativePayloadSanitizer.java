/*
 * Removes browser-only keys from payloads and rebuilds nested values so that no level keeps them.
 * sanitizeMap and stripWebOnlyFields filter keys through isWebOnlyKey and pass every surviving
 * value to sanitizeValue. sanitizeValue recurses back into them for maps and JSONObjects, and into
 * itself for arrays and iterables. Maps come back as new LinkedHashMaps and every list-like value
 * as a new JSONArray, while leaf values are returned as they are.
 */
package com.drarelia.analyticssdk.utils;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 从 Native 负载中移除 Web 专用字段，并递归处理内嵌的 Map / JSON / 集合 / 数组
 */
public final class NativePayloadSanitizer {

  /**
   * Entries are compared after trimming and lower-casing, so they must be written in lower case;
   * keys starting with webgl_ or browser_ are dropped even when they are not listed here.
   */
  private static final Set<String> WEB_ONLY_KEYS = new HashSet<>(Arrays.asList(
      // Web URL/referer
      "current_url", "current_domain", "current_path", "current_query_hash",
      "referer", "referer_domain", "referer_path",
      // 浏览器字段
      "browser_name", "browser_version", "browser_kernel",
      "browser_platform",
      "display_mode", "visibility_state",
      "cookie_enabled", "local_storage_enabled", "session_storage_enabled",
      "indexeddb_enabled", "service_worker_enabled",
      "connection_type", "effective_type", "downlink", "rtt",
      // Canvas / WebGL 指纹
      "canvas_fp", "webgl_fp", "webgl_vendor", "webgl_renderer",
      "webgl_status", "webgl_extensions_hash", "webgl_params_hash",
      // Audio 指纹
      "audio_sample_rate", "audio_fp",
      // 字体 / 插件 / MIME
      "fonts", "fonts_hash", "font_count",
      "plugins", "plugins_hash", "plugin_count",
      "mimes", "mimes_hash", "mime_count",
      "has_webdriver", "hardware_concurrency", "color_depth",
      "is_headless", "headless_reason",
      "cookie_enabled", "is_pwa"
  ));

  private NativePayloadSanitizer() {
  }

  public static boolean isWebOnlyKey(String key) {
    if (key == null) return false;
    // Locale.US keeps the lower-casing independent of the device locale. For example, "
    // Browser_Lang " becomes "browser_lang" and matches the browser_ prefix.
    String normalized = key.trim().toLowerCase(Locale.US);
    return WEB_ONLY_KEYS.contains(normalized)
        || normalized.startsWith("webgl_")
        || normalized.startsWith("browser_");
  }

  public static Map<String, Object> sanitizeMap(Map<?, ?> source) {
    Map<String, Object> out = new LinkedHashMap<>();
    if (source == null) return out;
    for (Map.Entry<?, ?> entry : source.entrySet()) {
      // Null keys are dropped and other keys are turned into strings, so an Integer key 5 becomes
      // "5"; when two source keys share the same string form, the value of the later one wins.
      if (entry.getKey() == null) continue;
      String key = String.valueOf(entry.getKey());
      if (isWebOnlyKey(key)) continue;
      out.put(key, sanitizeValue(entry.getValue()));
    }
    return out;
  }

  public static void stripWebOnlyFields(JSONObject body) throws JSONException {
    if (body == null) return;
    // Keys are copied out first so that removing and rewriting entries does not run against the
    // object's live key iterator.
    ArrayList<String> keys = new ArrayList<>();
    Iterator<String> iterator = body.keys();
    while (iterator.hasNext()) {
      keys.add(iterator.next());
    }
    for (String key : keys) {
      if (isWebOnlyKey(key)) {
        body.remove(key);
      } else {
        // 递归往下走：内嵌对象 / 数组的 Map/JSONObject/Iterable 都得收敛
        body.put(key, sanitizeValue(body.opt(key)));
      }
    }
  }

  /**
   * Only containers are rebuilt; strings, numbers, null and other objects come back unchanged. Any
   * exception during rebuilding is logged, and the original value is returned still holding
   * whatever it held.
   */
  public static Object sanitizeValue(Object value) {
    try {
      if (value instanceof Map<?, ?>) {
        return sanitizeMap((Map<?, ?>) value);
      }
      if (value instanceof JSONObject) {
        // Round-tripping through toString parses a separate object, so stripping never touches the
        // caller's JSONObject.
        JSONObject copy = new JSONObject(value.toString());
        stripWebOnlyFields(copy);
        return copy;
      }
      if (value instanceof JSONArray) {
        JSONArray source = (JSONArray) value;
        JSONArray copy = new JSONArray();
        for (int i = 0; i < source.length(); i++) {
          copy.put(sanitizeValue(source.opt(i)));
        }
        return copy;
      }
      // Any other Iterable, such as a List or Set, becomes a JSONArray in its iteration order.
      if (value instanceof Iterable<?>) {
        JSONArray copy = new JSONArray();
        for (Object item : (Iterable<?>) value) {
          copy.put(sanitizeValue(item));
        }
        return copy;
      }
      // Reflection covers primitive arrays too: an int[]{1, 2} is read element by element with
      // boxing and comes back as the JSONArray [1,2].
      if (value != null && value.getClass().isArray()) {
        JSONArray copy = new JSONArray();
        int length = Array.getLength(value);
        for (int i = 0; i < length; i++) {
          copy.put(sanitizeValue(Array.get(value, i)));
        }
        return copy;
      }
    } catch (Exception error) {
      SdkLog.w("NativePayloadSanitizer", "Native 字段收敛失败，保留非 Web 值"
          , error);
    }
    return value;
  }
}
