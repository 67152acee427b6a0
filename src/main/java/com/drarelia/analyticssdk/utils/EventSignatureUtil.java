/*
 * Computes an HMAC-SHA256 anti-forgery signature for client-side behavior events, keyed by the app
 * secret. Events that only the server reports, and calls with no usable event or secret, get ""
 * instead of a signature.
 */
package com.drarelia.analyticssdk.utils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * 行为事件防伪签名。
 *
 * <p>仅由服务端上报的事件不签名，返回空串。
 */
public final class EventSignatureUtil {
  /**
   * Any event whose "event" name is in this set returns "" before any hashing happens.
   */
  private static final Set<String> SERVER_ONLY_EVENTS = new HashSet<>(Arrays.asList(
      "user_register", "user_login", "realtime_online", "order_created", "order_paid",
      "coin_consume", "video_status_change",
      "post_like", "post_comment", "post_collect", "post_unlock",
      "drama_like", "drama_comment", "drama_collect", "drama_purchase"));

  private EventSignatureUtil() {}

  /** 签名 event、event_id、app_id、client_ts 和设备指纹。 */
  public static String sign(JSONObject event, String appSecret) {
    if (event == null || appSecret == null || appSecret.trim().isEmpty()) return "";
    if (SERVER_ONLY_EVENTS.contains(event.optString("event", ""))) return "";
    try {
      // Fields are joined in a fixed order with "|" and missing ones become "". For example, event
      // "tap" with event_id "e1", app_id "a1", client_ts 5 and no fingerprint signs
      // "tap|e1|a1|5|".
      String plain = event.optString("event", "") + '|'
          + event.optString("event_id", "") + '|'
          + event.optString("app_id", "") + '|'
          + event.optString("client_ts", "") + '|'
          + event.optString("device_fingerprint", "");
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(appSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      // The 32-byte MAC becomes 64 lowercase hex characters, the shape EventValidator's
      // EVENT_SIG_PATTERN accepts.
      return toHex(mac.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    } catch (Exception e) {
      SdkLog.w("EventSignatureUtil", "事件签名失败", e);
      return "";
    }
  }

  private static String toHex(byte[] bytes) {
    StringBuilder value = new StringBuilder(bytes.length * 2);
    for (byte b : bytes) value.append(String.format("%02x", b));
    return value.toString();
  }
}
