/*
 * Validates an event JSON object and normalizes it in place before use. isValid checks the
 * top-level fields in a fixed order and trims or canonicalizes each one. It fills sid from
 * SessionManager and the fingerprint from DeviceFingerprintUtil's cache. Last, it rebuilds the
 * payload through normalizePayload using per-field rules chosen by the category sets below. Any
 * rejected field, or any thrown error, makes the whole event invalid; the event may already be
 * partly rewritten by then.
 */
package com.drarelia.analyticssdk.utils;

import com.drarelia.analyticssdk.manager.SessionManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 事件校验器。 */
public final class EventValidator {
  private static final String EVENT_PATTERN = "^[a-z0-9_]{1,64}$";
  private static final String EVENT_ID_PATTERN = "^[A-Za-z0-9]{1,32}$";
  private static final String EVENT_SIG_PATTERN = "^[a-f0-9]{64}$";
  private static final String PAYLOAD_KEY_PATTERN = "^[A-Za-z0-9_]+$";
  /**
   * Inclusive bounds used by parseTimestamp for client_ts and for TIMESTAMP_FIELDS.
   */
  private static final long MIN_TS = 946684800L;
  private static final long MAX_TS = 4102444800L;

  /**
   * Events in this set must carry a non-empty post_id in their payload.
   */
  private static final Set<String> POST_EVENTS = set("post_event", "post_like", "post_comment", "post_collect", "post_unlock");
  /**
   * Events in this set must carry non-empty drama_id and video_id in their payload.
   */
  private static final Set<String> DRAMA_EVENTS = set("drama_event", "drama_like", "drama_comment", "drama_collect", "drama_purchase", "drama_status_change");

  /**
   * A critical id that is present but empty or non-scalar rejects the whole event. A normal id in
   * the same state is silently dropped.
   */
  private static final Set<String> CRITICAL_IDS = set("video_id", "novel_id", "comic_id", "click_item_id");
  private static final Set<String> NORMAL_IDS = set("order_id", "item_id", "page_id");
  private static final Set<String> NAME_FIELDS = set("page_name", "referrer_page_name", "current_page_name", "source_page_name", "item_name", "tab_name", "ad_slot_name", "product_name", "video_type_name", "novel_type_name", "comic_type_name", "post_type_name", "post_user_nick", "post_behavior_name", "drama_type_name", "play_behavior_name", "drama_behavior_name", "navigation_name", "advertising_name", "video_behavior_name", "novel_behavior_name", "comic_behavior_name", "consume_reason_name", "vip_duration_name", "click_item_type_name");
  private static final Set<String> TITLE_FIELDS = set("video_title", "novel_title", "comic_title", "post_title", "drama_title");
  private static final Set<String> KEYWORD_FIELDS = set("keyword", "comment_content");
  private static final Set<String> PERCENTAGE_FIELDS = set("play_progress", "read_progress", "click_x_percent", "click_y_percent");
  private static final Set<String> POSITION_FIELDS = set("page_no", "click_position", "episode", "total_episode");
  private static final Set<String> NUMERIC_FIELDS = set("play_duration", "play_speed", "video_duration", "drama_duration", "pre_episode", "coin_quantity", "coin_consume_amount", "coin_balance_before", "coin_balance_after", "amount", "search_result_count", "screen_width", "screen_height", "screen_dpi", "page_load_time", "flag", "available_storage", "storage", "fill_count", "load_duration", "position");
  private static final Set<String> TIMESTAMP_FIELDS = set("post_create_time", "vip_expiration_time");

  private EventValidator() {}

  /**
   * Returns true only after every field has passed. By then the event holds only normalized
   * values, with the payload replaced by a rebuilt copy.
   */
  public static boolean isValid(JSONObject event) {
    if (event == null) return false;
    try {
      // Web-only fields are stripped first, so they are never validated or copied into the result.
      NativePayloadSanitizer.stripWebOnlyFields(event);
      String name = asString(event.opt("event"));
      // The name is checked before the payload because normalizePayload picks its rules from the
      // event name.
      if (name == null || !name.matches(EVENT_PATTERN)) return reject("event 无效");
      event.put("event", name);

      String eventId = asString(event.opt("event_id"));
      if (eventId == null || !eventId.matches(EVENT_ID_PATTERN)) return reject("event_id 无效");
      event.put("event_id", eventId);

      String appId = asString(event.opt("app_id"));
      if (appId == null || appId.isEmpty()) return reject("app_id 缺失");
      event.put("app_id", trunc(appId, 64));

      normalizeOptionalString(event, "channel", 128);
      normalizeOptionalString(event, "uid", 128);

      String sid = asString(event.opt("sid"));
      // A missing or blank sid is filled from the current session. The event is rejected only if
      // that is also blank.
      if (sid == null || sid.isEmpty()) {
        sid = SessionManager.getInstance().getSessionId();
      }
      if (sid == null || sid.trim().isEmpty()) {
        return reject("sid 无法生成");
      }
      event.put("sid", sid.trim());

      // Integers and numeric strings are accepted, and floats are truncated. The value must fall
      // within MIN_TS..MAX_TS. It is stored back as a long.
      Long ts = parseTimestamp(event.opt("client_ts"));
      if (ts == null) return reject("client_ts 无效");
      event.put("client_ts", ts);

      String device = asString(event.opt("device"));
      // device is optional, but when present it must be one of three names, matched
      // case-insensitively and rewritten to canonical case. For example, "ANDROID" becomes
      // "Android" and "web" rejects the event.
      if (device != null && !device.isEmpty()) {
        if ("android".equalsIgnoreCase(device)) {
          event.put("device", "Android");
        } else if ("ios".equalsIgnoreCase(device)) {
          event.put("device", "iOS");
        } else if ("pc".equalsIgnoreCase(device)) {
          event.put("device", "PC");
        } else {
          return reject("device 无效");
        }
      }

      String deviceId = asString(event.opt("device_id"));
      if (deviceId == null || deviceId.isEmpty()) return reject("device_id 缺失");
      event.put("device_id", trunc(deviceId, 128));

      normalizeOptionalString(event, "user_agent", 512);
      for (String key : new String[] {
        "device_brand", "device_model", "system_name", "system_version",
        "sdk_version", "app_version", "language", "timezone", "package_name", "network_type",
        "event_sig_version"
      }) normalizeOptionalString(event, key, 128);
      // Values that cannot be parsed as integers are left untouched, not removed.
      for (String key : new String[] {"battery_level", "is_charging", "cpu_cores", "device_memory_gb", "touch_support"}) {
        normalizeOptionalInteger(event, key);
      }

      String fingerprint = trunc(DeviceFingerprintUtil.getFingerprint(), 128);
      // Any client-supplied device_fingerprint is overwritten with the cached value, even when
      // that value is "". fp_version is then set to K_VERSION whenever a fingerprint field is
      // present.
      if (event.has("device_fingerprint") || !fingerprint.isEmpty()) {
        event.put("device_fingerprint", fingerprint);
      }
      if (event.has("fp_version") || event.has("device_fingerprint") || !fingerprint.isEmpty()) {
        event.put("fp_version", DeviceFingerprintUtil.K_VERSION);
      }
      // A malformed signature is blanked rather than rejecting the event, so the event still
      // passes with event_sig "".
      if (event.has("event_sig")) {
        String signature = asString(event.opt("event_sig"));
        event.put("event_sig", signature != null && signature.matches(EVENT_SIG_PATTERN)
            ? signature : "");
      }

      Object payloadValue = event.opt("payload");
      // An absent or JSON-null payload becomes an empty object. Any other non-object type rejects
      // the event.
      if (payloadValue != null && payloadValue != JSONObject.NULL && !(payloadValue instanceof JSONObject)) {
        return reject("payload 必须为 JSON 对象");
      }
      JSONObject payload = normalizePayload(payloadValue instanceof JSONObject
          ? (JSONObject) payloadValue : new JSONObject(), name);
      if (payload == null) return reject("payload 关键字段无效");
      event.put("payload", payload);
      return true;
    } catch (Throwable t) {
      SdkLog.w("EventValidator", "事件校验异常", t);
      return false;
    }
  }

  /**
   * Returns null to reject the whole event, or a new object holding only accepted keys. Keys that
   * do not match PAYLOAD_KEY_PATTERN are dropped silently, while a value outside plain JSON types,
   * even nested, rejects everything. Each key goes to the first category that contains it. Scalar
   * ids and names are turned into strings; numbers outside a field's range are dropped, not
   * rejected.
   */
  private static JSONObject normalizePayload(JSONObject src, String event) throws JSONException {
    JSONObject out = new JSONObject();
    Iterator<String> keys = src.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      if (NativePayloadSanitizer.isWebOnlyKey(key)) continue;
      Object value = NativePayloadSanitizer.sanitizeValue(src.opt(key));
      if (!key.matches(PAYLOAD_KEY_PATTERN)) continue;
      if (!isJsonValueValid(value)) return null;
      if ("ad_id".equals(key)) {
        String raw = asString(value);
        if (raw == null) continue;
        // Empty comma-separated parts are dropped and the others trimmed. For example, "a, ,b,"
        // becomes "a,b", and a result of "" omits ad_id.
        String clean = cleanComma(raw);
        if (!clean.isEmpty()) out.put(key, clean);
      } else if (CRITICAL_IDS.contains(key)) {
        String s = asString(value);
        if (s == null || s.isEmpty()) return null;
        out.put(key, s);
      } else if (NORMAL_IDS.contains(key)) {
        String s = asString(value);
        if (s != null && !s.isEmpty()) out.put(key, s);
      } else if (NAME_FIELDS.contains(key)) {
        String s = asString(value); if (s != null) out.put(key, trunc(s, 128));
      } else if (TITLE_FIELDS.contains(key)) {
        String s = asString(value); if (s != null) out.put(key, trunc(s, 256));
      } else if (KEYWORD_FIELDS.contains(key)) {
        String s = asString(value); if (s != null) out.put(key, trunc(s, 500));
      } else if (PERCENTAGE_FIELDS.contains(key)) {
        // parseInteger truncates floats, so 99.9 is stored as 99. A numeric string such as "12.5"
        // fails Long.parseLong, so the field is dropped.
        Long n = parseInteger(value); if (n != null && n >= 0 && n <= 100) out.put(key, n);
      } else if (POSITION_FIELDS.contains(key)) {
        Long n = parseInteger(value); if (n != null && n >= 1) out.put(key, n);
      } else if (NUMERIC_FIELDS.contains(key)) {
        Long n = parseInteger(value);
        // Only sdk_init events may keep -1 in numeric fields. For every other event, negatives are
        // dropped.
        long min = "sdk_init".equals(event) ? -1L : 0L;
        if (n != null && n >= min) out.put(key, n);
      } else if (TIMESTAMP_FIELDS.contains(key)) {
        Long ts = parseTimestamp(value); if (ts != null) out.put(key, ts);
      } else {
        // Unlisted keys keep their sanitized value as-is, except that strings are cut to 500
        // characters.
        if (value instanceof String && ((String) value).length() > 500) {
          out.put(key, ((String) value).substring(0, 500));
        } else out.put(key, value);
      }
    }
    // Runs after the loop, so a required id counts only if it survived normalization. Numeric ids
    // become strings, e.g. 42 becomes "42".
    if (DRAMA_EVENTS.contains(event)) {
      for (String requiredId : new String[] { "drama_id", "video_id" }) {
        String id = asString(out.opt(requiredId));
        if (id == null || id.isEmpty()) return null;
        out.put(requiredId, id);
      }
    }
    // A video_event counts as post-scoped only when video_content_type is exactly "post_video"
    // after trimming. Otherwise a video_event loses any post_id it had.
    boolean postScoped = ("video_event".equals(event)
        && "post_video".equals(asString(out.opt("video_content_type")))) || POST_EVENTS.contains(event);
    if (postScoped) {
      String postId = asString(out.opt("post_id"));
      if (postId == null || postId.isEmpty()) return null;
      out.put("post_id", postId);
    } else if ("video_event".equals(event)) {
      // 非帖子视频事件不携带 post_id。
      out.remove("post_id");
    }
    return out;
  }

  /**
   * A key that is absent, or whose value is not scalar, is left untouched.
   */
  private static void normalizeOptionalString(JSONObject o, String key, int max) throws JSONException {
    if (!o.has(key)) return;
    String s = asString(o.opt(key));
    if (s != null) o.put(key, trunc(s, max));
  }

  private static void normalizeOptionalInteger(JSONObject o, String key) throws JSONException {
    if (!o.has(key)) return;
    Long n = parseInteger(o.opt(key));
    if (n != null) o.put(key, n);
  }

  /**
   * Converts only strings, numbers and booleans, trimmed. Objects, arrays and JSON null give null,
   * which callers treat as missing or invalid.
   */
  private static String asString(Object v) {
    if (v == null || v == JSONObject.NULL) return null;
    if (v instanceof String || v instanceof Number || v instanceof Boolean) return String.valueOf(v).trim();
    return null;
  }

  /**
   * Integral boxed types are used directly, and floats and doubles are truncated toward zero, with
   * NaN and infinity rejected. Strings must be plain integers, so "1e3" gives null. Any other
   * type, including other Number subclasses, also gives null.
   */
  private static Long parseInteger(Object v) {
    try {
      if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) {
        return ((Number) v).longValue();
      }
      if (v instanceof Float || v instanceof Double) {
        double d = ((Number) v).doubleValue();
        return Double.isNaN(d) || Double.isInfinite(d) ? null : (long) d;
      }
      if (!(v instanceof String)) return null;
      return Long.parseLong(((String) v).trim());
    } catch (Exception ignored) {
      return null;
    }
  }

  private static Long parseTimestamp(Object v) {
    Long n = parseInteger(v);
    return n != null && n >= MIN_TS && n <= MAX_TS ? n : null;
  }

  private static String trunc(String s, int max) {
    return s.length() <= max ? s : s.substring(0, max);
  }

  /**
   * Splits on commas, trims each part, skips empty parts and rejoins with "," with no spaces.
   */
  private static String cleanComma(String raw) {
    StringBuilder sb = new StringBuilder();
    for (String part : raw.split(",")) {
      String item = part.trim();
      if (item.isEmpty()) continue;
      if (sb.length() > 0) sb.append(',');
      sb.append(item);
    }
    return sb.toString();
  }

  /**
   * Logs the reason and always returns false, so callers can write "return reject(...)".
   */
  private static boolean reject(String reason) {
    SdkLog.w("EventValidator", reason + "，已丢弃");
    return false;
  }

  private static Set<String> set(String... values) {
    return new HashSet<>(Arrays.asList(values));
  }

  /** 判断是否为支持的 payload 字段值类型。 */
  public static boolean isSupportedPayloadValue(Object value) {
    if (value == null || value == JSONObject.NULL || value instanceof String
        || value instanceof Number || value instanceof Boolean) return true;
    return value instanceof JSONObject || value instanceof JSONArray
        || value instanceof Map || value instanceof Iterable
        || value.getClass().isArray();
  }

  /**
   * Recursive check that only JSON scalars, JSONObject and JSONArray appear at any depth. Any
   * other type, such as a Map, fails.
   */
  private static boolean isJsonValueValid(Object value) {
    if (value == null || value == JSONObject.NULL || value instanceof String
        || value instanceof Number || value instanceof Boolean) return true;
    if (value instanceof JSONObject) {
      Iterator<String> keys = ((JSONObject) value).keys();
      while (keys.hasNext()) if (!isJsonValueValid(((JSONObject) value).opt(keys.next()))) return false;
      return true;
    }
    if (value instanceof JSONArray) {
      JSONArray array = (JSONArray) value;
      for (int i = 0; i < array.length(); i++) if (!isJsonValueValid(array.opt(i))) return false;
      return true;
    }
    return false;
  }
}
