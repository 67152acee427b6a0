/*
 * Gathers device identifiers through the DeviceIdentifier and DeviceID library and reports each
 * one both raw and hashed. register must receive the Application for DeviceIdentifier.register to
 * run. collectAdvertisingIdFields first fills oaid and guid synchronously through
 * advertisingIdFields, then waits up to AAID_TIMEOUT_MS for the GMS lookup. The timeout, the
 * success callback, the error callback and a thrown exception all route to finishAaid, which
 * shares one lock and completed flag so the callback fires at most once.
 */
package com.drarelia.analyticssdk.utils;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.gzuliyujiang.oaid.DeviceID;
import com.github.gzuliyujiang.oaid.DeviceIdentifier;
import com.github.gzuliyujiang.oaid.IGetter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 收集移动端设备与广告标识
 * <p>
 * aaid/oaid：原始值放 *_o，hash 值放主 key
 */
public final class OaidDeviceIdentifier {

  /**
   * Upper bound, in milliseconds, on waiting for the GMS aaid before reporting it as empty.
   */
  private static final long AAID_TIMEOUT_MS = 1500L;

  private OaidDeviceIdentifier() {
  }

  public static void register(Context context) {
    // Any Context other than an Application, such as an Activity, is ignored without registering.
    if (!(context instanceof Application)) {
      return;
    }
    try {
      DeviceIdentifier.register((Application) context);
    } catch (Throwable error) {
      SdkLog.w("OaidDeviceIdentifier", "DeviceIdentifier 注册失败", error);
    }
  }

  public static String resolveClientIdRaw(final Context context) {
    if (context == null) {
      return "";
    }
    // Candidates are handed over in the order IMEI, OAID, Android ID, GUID, and each is read
    // lazily through its own get call.
    return ClientIdentifierResolver.resolve(
        new ClientIdentifierResolver.Candidate() {
          @Override
          public String get() {
            return DeviceIdentifier.getIMEI(context);
          }
        },
        new ClientIdentifierResolver.Candidate() {
          @Override
          public String get() {
            return DeviceIdentifier.getOAID(context);
          }
        },
        new ClientIdentifierResolver.Candidate() {
          @Override
          public String get() {
            return DeviceIdentifier.getAndroidID(context);
          }
        },
        new ClientIdentifierResolver.Candidate() {
          @Override
          public String get() {
            return DeviceIdentifier.getGUID(context);
          }
        }
    );
  }

  public static String getDeviceId(Context context) {
    // An empty resolved identifier yields an empty string rather than a hash.
    return hashIdentifier(resolveClientIdRaw(context));
  }

  public static String getGuid(Context context) {
    try {
      String rawGuid = DeviceIdentifier.getGUID(context);
      return rawGuid == null ? "" : rawGuid.trim();
    } catch (Throwable ignored) {
      return "";
    }
  }

  public static String hashIdentifier(String value) {
    // Blank or null input returns "" without hashing, so absent identifiers never produce a
    // digest; a hashing failure is logged and also returns "".
    String normalized = value == null ? "" : value.trim();
    if (normalized.isEmpty()) {
      return "";
    }
    try {
      return DeviceID.calculateHash(normalized, "MD5");
    } catch (Throwable error) {
      SdkLog.w("OaidDeviceIdentifier", "标识 MD5 计算失败", error);
      return "";
    }
  }

  public static void collectAdvertisingIdFields(Context context, AdvertisingIdCallback callback) {
    final String rawClientId = resolveClientIdRaw(context);
    final String rawGuid = getGuid(context);
    final Map<String, Object> fields = advertisingIdFields(rawClientId, rawGuid);
    final Object lock = new Object();
    // A one-element array lets the anonymous classes below flip the shared flag, because captured
    // locals must be effectively final.
    final boolean[] completed = new boolean[]{false};
    // The timeout runs on the main looper, so when it fires first, the callback is delivered on
    // the main thread.
    final Handler handler = new Handler(Looper.getMainLooper());
    // 超时后以空 aaid 回调，保证回调只触发一次
    final Runnable timeout = new Runnable() {
      @Override
      public void run() {
        finishAaid("", fields, callback, lock, completed);
      }
    };
    handler.postDelayed(timeout, AAID_TIMEOUT_MS);
    try {
      // Each path cancels the pending timeout before finishing, and the completed flag still
      // guards against a timeout that has already started running.
      DeviceID.getByGms(context, new IGetter() {
        @Override
        public void onOAIDGetComplete(String aaid) {
          handler.removeCallbacks(timeout);
          finishAaid(aaid, fields, callback, lock, completed);
        }

        @Override
        public void onOAIDGetError(Exception e) {
          handler.removeCallbacks(timeout);
          finishAaid("", fields, callback, lock, completed);
        }
      });
    } catch (Throwable error) {
      handler.removeCallbacks(timeout);
      finishAaid("", fields, callback, lock, completed);
    }
  }

  static Map<String, Object> advertisingIdFields(String rawClientId, String rawGuid) {
    // Values that fail ClientIdentifierResolver.isValid become empty, and hashIdentifier then
    // leaves their hashed field empty too. The aaid pair starts empty and is filled in later by
    // finishAaid.
    String clientId = ClientIdentifierResolver.isValid(rawClientId) ? rawClientId.trim() : "";
    String guid = ClientIdentifierResolver.isValid(rawGuid) ? rawGuid.trim() : "";
    Map<String, Object> fields = new LinkedHashMap<>();
    fields.put("oaid", hashIdentifier(clientId));
    fields.put("oaid_o", clientId);
    fields.put("aaid", "");
    fields.put("aaid_o", "");
    // guid = hash 值，guid_o = 原始值
    fields.put("guid", hashIdentifier(guid));
    fields.put("guid_o", guid);
    return fields;
  }

  private static void finishAaid(
      String rawAaid,
      Map<String, Object> fields,
      AdvertisingIdCallback callback,
      Object lock,
      boolean[] completed
  ) {
    final Map<String, Object> snapshot;
    synchronized (lock) {
      // Whichever path arrives second returns here without touching fields or calling back.
      if (completed[0]) {
        return;
      }
      completed[0] = true;
      String aaid = rawAaid == null ? "" : rawAaid.trim();
      fields.put("aaid", hashIdentifier(aaid));
      fields.put("aaid_o", aaid);
      // A copy is handed out so the callback never holds the shared map. The callback runs outside
      // the lock so a slow or re-entrant caller cannot block the other paths, and its exceptions
      // are logged, not rethrown.
      snapshot = new LinkedHashMap<>(fields);
    }
    try {
      callback.onReady(snapshot);
    } catch (Throwable error) {
      SdkLog.w("OaidDeviceIdentifier", "广告标识回调失败", error);
    }
  }

  public interface AdvertisingIdCallback {
    void onReady(Map<String, Object> fields);
  }
}
