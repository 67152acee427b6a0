/*
 * Turns a network's transports and the device's cellular data network into a coarse label, and
 * reads the carrier name, both through a TelephonyManager obtained from the application context.
 * It falls back to "unknown" or an empty string whenever the context, the service or the call is
 * unavailable.
 */
package com.drarelia.analyticssdk.utils;

import android.content.Context;
import android.net.NetworkCapabilities;
import android.telephony.TelephonyManager;

public final class NetworkTypeUtil {

  private NetworkTypeUtil() {
  }

  public static String resolveCellularType(Context context) {
    if (context == null) {
      return "unknown";
    }
    try {
      TelephonyManager telephonyManager = (TelephonyManager) context.getApplicationContext()
          .getSystemService(Context.TELEPHONY_SERVICE);
      if (telephonyManager == null) {
        return "unknown";
      }
      // Catching Throwable also covers a SecurityException when the phone-state permission is
      // missing, which is then reported as "unknown".
      int networkType = telephonyManager.getDataNetworkType();
      return fromTelephonyType(networkType);
    } catch (Throwable ignored) {
      // 无权限或系统服务异常时按未知处理
    }
    return "unknown";
  }

  /** wifi, ethernet, the cellular generation, or "unknown" for a network with these capabilities. */
  public static String fromCapabilities(Context context, NetworkCapabilities capabilities) {
    if (capabilities == null) return "unknown";
    // When several transports are present, Wi-Fi wins over Ethernet, which wins over cellular.
    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "ethernet";
    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
      return resolveCellularType(context);
    }
    return "unknown";
  }

  public static String getCarrier(Context context) {
    if (context == null) {
      return "";
    }
    try {
      TelephonyManager telephonyManager = (TelephonyManager) context.getApplicationContext()
          .getSystemService(Context.TELEPHONY_SERVICE);
      // A missing service or a null operator name gives an empty string, and surrounding
      // whitespace is trimmed.
      String carrier = telephonyManager == null ? "" : telephonyManager.getNetworkOperatorName();
      return carrier == null ? "" : carrier.trim();
    } catch (Throwable ignored) {
      return "";
    }
  }

  /**
   * Maps a TelephonyManager network type code to cellular_5g, cellular_4g, cellular_3g or
   * cellular_2g; any code not listed, including NETWORK_TYPE_UNKNOWN, yields "unknown". IWLAN and
   * the bare 19 (LTE carrier aggregation, which has no public constant) count as 4G.
   */
  public static String fromTelephonyType(int networkType) {
    switch (networkType) {
      case TelephonyManager.NETWORK_TYPE_NR:
        return "cellular_5g";
      case TelephonyManager.NETWORK_TYPE_LTE:
      case TelephonyManager.NETWORK_TYPE_IWLAN:
      case 19:
        return "cellular_4g";
      case TelephonyManager.NETWORK_TYPE_UMTS:
      case TelephonyManager.NETWORK_TYPE_HSDPA:
      case TelephonyManager.NETWORK_TYPE_HSUPA:
      case TelephonyManager.NETWORK_TYPE_HSPA:
      case TelephonyManager.NETWORK_TYPE_EVDO_0:
      case TelephonyManager.NETWORK_TYPE_EVDO_A:
      case TelephonyManager.NETWORK_TYPE_EVDO_B:
      case TelephonyManager.NETWORK_TYPE_EHRPD:
      case TelephonyManager.NETWORK_TYPE_HSPAP:
      case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
        return "cellular_3g";
      case TelephonyManager.NETWORK_TYPE_EDGE:
      case TelephonyManager.NETWORK_TYPE_GPRS:
      case TelephonyManager.NETWORK_TYPE_CDMA:
      case TelephonyManager.NETWORK_TYPE_1xRTT:
      case TelephonyManager.NETWORK_TYPE_IDEN:
      case TelephonyManager.NETWORK_TYPE_GSM:
        return "cellular_2g";
      default:
        return "unknown";
    }
  }
}
