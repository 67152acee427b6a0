/*
 * Builds a stable device fingerprint and keeps it in one shared cache that getFingerprint returns.
 * There are two ways to fill it. The legacy initialize hashes six device strings and, if all six
 * are empty, falls back to a random UUID kept in its own file. The payload path
 * initializeFromSdkInitPayload first reuses any fingerprint already stored in the app files
 * directory. Only when none is stored does it hash a normalized payload and persist the result.
 * Every failure leaves the cache as "" rather than null, so readers need only an empty check.
 */
package com.drarelia.analyticssdk.utils;

import android.content.Context;

import com.drarelia.analyticssdk.config.SdkConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * 设备指纹生成工具
 *
 * <p>格式：纯 64 位 SHA-256 hex
 *
 * <p>兜底规则：若全部 6 个参数均为空 → 优先读持久化 UUID → 没有则新建并写文件
 */
public class DeviceFingerprintUtil {

  private static final String TAG = "DeviceFingerprintUtil";

  public static final String K_VERSION = "4.0.0";

  private static final String STORAGE_FILE_NAME = "analytics_device_fingerprint.txt";

  /**
   * Shared by every initializer and by getFingerprint. It is null only before the first
   * initializer runs, and "" after any failure. It is volatile so a value written on one thread is
   * seen by getFingerprint on another.
   */
  private static volatile String cachedFingerprint = null;

  private DeviceFingerprintUtil() {}

  /**
   * 初始化并缓存设备指纹
   *
   * @param context 上下文
   * @param deviceId 设备 ID
   * @param device 设备型号
   * @param deviceBrand 厂商
   * @param deviceModel 机型
   * @param systemName 系统名
   * @param systemVersion 系统版本
   */
  public static void initialize(
      Context context,
      String deviceId,
      String device,
      String deviceBrand,
      String deviceModel,
      String systemName,
      String systemVersion) {
    try {
      // computeFingerprint returns null in two cases: all six inputs are null or empty, or hashing
      // threw. Either case falls through to the UUID file.
      String fingerprint = computeFingerprint(
          deviceId, device, deviceBrand, deviceModel, systemName, systemVersion);
      if (fingerprint == null) {
        fingerprint = loadOrCreateUuidFallback(context);
      }
      cachedFingerprint = fingerprint;
    } catch (Exception e) {
      SdkLog.e(TAG, "初始化设备指纹失败", e);
      // Caching "" here means getFingerprint does not keep returning a value from an earlier run
      // after this one failed.
      cachedFingerprint = "";
    }
  }

  /**
   * 获取已缓存的设备指纹
   *
   * @return 设备指纹，尚未初始化时返回空串
   */
  public static String getFingerprint() {
    return cachedFingerprint != null ? cachedFingerprint : "";
  }

  /**
   * 只读取已持久化的指纹，绝不生成新设备 ID。
   */
  public static synchronized String loadPersistedFingerprint(Context context) {
    try {
      // A missing file or an empty first line reads as "". That "" overwrites whatever was cached
      // before, so after this call the cache holds exactly what is on disk.
      cachedFingerprint = readPersisted(new File(context.getFilesDir(), STORAGE_FILE_NAME));
    } catch (Exception e) {
      cachedFingerprint = "";
      SdkLog.w(TAG, "读取设备指纹失败", e);
    }
    return cachedFingerprint;
  }

  /**
   * 通过 SDK 初始化 payload 中的归一化指标生成并持久化 v4 设备指纹；已有持久化指纹时直接使用。
   */
  public static synchronized void initializeFromSdkInitPayload(
      Context context, Map<String, ?> payload) {
    File temp = null;
    try {
      File stored = new File(context.getFilesDir(), STORAGE_FILE_NAME);
      // A stored value always wins, and in that case the payload is not hashed at all. The
      // fingerprint therefore stays fixed even if later payloads differ.
      String existing = readPersisted(stored);
      if (!existing.isEmpty()) {
        cachedFingerprint = existing;
        return;
      }

      String fingerprint = computeFromSdkInitPayload(payload);
      // "" means hashing threw. Nothing is written, so the next call starts over and retries.
      if (fingerprint.isEmpty()) {
        cachedFingerprint = "";
        return;
      }

      // The value is written to a sibling temp file, synced to disk, then renamed over the real
      // file. The stored file therefore only ever holds a complete value.
      temp = new File(stored.getPath() + ".tmp");
      try (FileOutputStream output = new FileOutputStream(temp)) {
        output.write(fingerprint.getBytes(StandardCharsets.UTF_8));
        output.getFD().sync();
      }
      if (!temp.renameTo(stored)) {
        throw new IOException("无法保存设备指纹");
      }

      String persisted = readPersisted(stored);
      // The file is read back and compared. If it does not match, the cache is left "" and nothing
      // is trusted until the next call.
      cachedFingerprint = fingerprint.equals(persisted) ? persisted : "";
    } catch (Exception e) {
      cachedFingerprint = "";
      SdkLog.w(TAG, "持久化设备指纹失败，下次初始化重试", e);
    } finally {
      // The temp file survives only when the rename failed or an exception hit before it. Deleting
      // it keeps a stale ".tmp" from lingering.
      if (temp != null && temp.exists()) temp.delete();
    }
  }

  /**
   * Only the first line is read, trimmed. A missing file or an empty file both give "".
   */
  private static String readPersisted(File file) throws IOException {
    if (!file.exists()) return "";
    try (BufferedReader reader =
        new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
      String value = reader.readLine();
      return value == null ? "" : value.trim();
    }
  }

  @Deprecated
  public static void initializeV3(Context context, Map<String, ?> payload) {
    initializeFromSdkInitPayload(context, payload);
  }

  @Deprecated
  public static String computeFingerprintV3(Map<String, ?> payload) {
    return computeFromSdkInitPayload(payload);
  }

  /**
   * 从 SDK 初始化 payload 中归一化稳定指标生成 v4 指纹。
   */
  public static String computeFromSdkInitPayload(Map<String, ?> payload) {
    try {
      // Priority order: the first key with a non-empty normalized value becomes
      // id_source/id_value. With none of them, id_source is "none" and id_value is "".
      String[] idKeys = {"oaid", "aaid", "android_id", "guid"};
      String idSource = "none";
      String idValue = "";
      for (String key : idKeys) {
        String value = string(payload, key);
        if (!value.isEmpty()) {
          idSource = key;
          idValue = value;
          break;
        }
      }

      // Key names, their order and the "fp_v4" prefix are all part of the hashed text, so changing
      // any of them changes the fingerprint of every device without a stored file. An absent
      // string field contributes "" and an absent number contributes "-1", e.g.
      // "|abi=|screen_width=-1".
      String canonical =
          "fp_v4|fingerprint_platform=android"
              + "|os_family=" + string(payload, "os_family")
              + "|brand=" + string(payload, "brand")
              + "|manufacturer=" + string(payload, "manufacturer")
              + "|model=" + string(payload, "model")
              + "|abi=" + string(payload, "abi")
              + "|screen_width=" + integer(payload, "screen_width")
              + "|screen_height=" + integer(payload, "screen_height")
              + "|screen_dpi=" + integer(payload, "screen_dpi")
              + "|device_pixel_ratio=" + integer(payload, "device_pixel_ratio")
              + "|cpu_cores=" + integer(payload, "cpu_cores")
              + "|device_memory_gb=" + integer(payload, "device_memory_gb")
              + "|build_hardware=" + string(payload, "build_hardware")
              + "|build_product=" + string(payload, "build_product")
              + "|build_fingerprint=" + string(payload, "build_fingerprint")
              + "|has_baseband=" + integer(payload, "has_baseband")
              + "|id_source=" + idSource
              + "|id_value=" + idValue;

      MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
      // SHA-256 yields 32 bytes, which become 64 lowercase hex characters.
      return toHex(sha256.digest(canonical.getBytes(StandardCharsets.UTF_8)));
    } catch (Exception e) {
      SdkLog.w(TAG, "计算 v4 设备指纹失败", e);
      return "";
    }
  }

  /**
   * 计算设备指纹
   *
   * @return 64 位十六进制指纹；全空时返回 null（触发 UUID 兜底）
   */
  public static String computeFingerprint(
      String deviceId,
      String device,
      String deviceBrand,
      String deviceModel,
      String systemName,
      String systemVersion) {

    // Inputs count as present only when non-null and non-empty. A single non-empty factor is
    // enough to hash, and the others become "".
    String[] factors = {deviceId, device, deviceBrand, deviceModel, systemName, systemVersion};
    boolean allEmpty = true;
    for (String f : factors) {
      if (f != null && !f.isEmpty()) {
        allEmpty = false;
        break;
      }
    }
    if (allEmpty) return null;

    try {
      // Each null becomes "" and the six values are always joined by five "|" characters. For
      // example, ("x", null, null, null, null, null) hashes "x|||||".
      String input =
          orEmpty(deviceId)
              + "|"
              + orEmpty(device)
              + "|"
              + orEmpty(deviceBrand)
              + "|"
              + orEmpty(deviceModel)
              + "|"
              + orEmpty(systemName)
              + "|"
              + orEmpty(systemVersion);

      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] hash = digest.digest(input.getBytes(StandardCharsets.UTF_8));

      StringBuilder sb = new StringBuilder();
      for (byte b : hash) {
        sb.append(String.format("%02x", b));
      }
      String hex = sb.toString();
      return hex.length() > 64 ? hex.substring(0, 64) : hex;

    } catch (Exception e) {
      SdkLog.e(TAG, "SHA-256 计算失败", e);
      return null;
    }
  }

  /**
   * Uses a different file name from STORAGE_FILE_NAME, so this value and the payload fingerprint
   * never share storage. A non-blank stored line is returned trimmed as-is. If writing the new
   * UUID fails, the UUID is still returned, so the next call will create another one.
   */
  private static String loadOrCreateUuidFallback(Context context) {
    File file = new File(context.getFilesDir(), SdkConfig.FINGERPRINT_FILE_NAME);

    if (file.exists()) {
      try (BufferedReader br = new BufferedReader(new FileReader(file))) {
        String line = br.readLine();
        if (line != null && !line.trim().isEmpty()) return line.trim();
      } catch (Exception ignore) {
        // 读取失败则重新生成
      }
    }

    // Removing the dashes leaves 32 lowercase hex characters, not the 64 that the hash paths
    // produce.
    String uuid = UUID.randomUUID().toString().replace("-", "");
    try (FileWriter fw = new FileWriter(file)) {
      fw.write(uuid);
    } catch (Exception e) {
      SdkLog.e(TAG, "写入指纹文件失败", e);
    }
    return uuid;
  }

  private static String orEmpty(String s) {
    return s != null ? s : "";
  }

  private static String toHex(byte[] bytes) {
    StringBuilder result = new StringBuilder(bytes.length * 2);
    for (byte value : bytes) {
      result.append(String.format("%02x", value));
    }
    return result.toString();
  }

  /**
   * A null map or a missing key gives "". Any other value is stringified, trimmed and lowercased
   * with Locale.ROOT so the result does not depend on the device language. For example,
   * Boolean.TRUE gives "true" and " Pixel " gives "pixel".
   */
  private static String string(Map<String, ?> payload, String key) {
    if (payload == null) return "";
    Object value = payload.get(key);
    return value == null ? "" : String.valueOf(value).trim().toLowerCase(Locale.ROOT);
  }

  /**
   * Numbers and numeric strings are rounded to the nearest int through float. For example, 2.625
   * gives 3 and " 440 " gives 440. A missing key, a null map, or an unparseable value such as
   * "n/a" gives -1.
   */
  private static int integer(Map<String, ?> payload, String key) {
    if (payload == null || payload.get(key) == null) return -1;

    Object value = payload.get(key);
    if (value instanceof Number) return Math.round(((Number) value).floatValue());
    try {
      return Math.round(Float.parseFloat(String.valueOf(value).trim()));
    } catch (Exception ignored) {
      return -1;
    }
  }
}
