/*
 * Watches the default network and emits a NetworkStateChangeEvent whenever its normalised type
 * changes. start records the current type without emitting anything, then registers a callback;
 * each availability or capability change resolves a type string and passes it to update. update
 * drops repeats and otherwise tracks an event with a change count that starts again in each sid
 * and the carrier, using the offline variant when the network is lost. stop unregisters and resets
 * all fields, and start calls it first so repeated starts never stack callbacks.
 */
package com.drarelia.analyticssdk.observer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.drarelia.analyticssdk.core.AnalyticsSdk;
import com.drarelia.analyticssdk.entity.NetworkStateChangeEvent;
import com.drarelia.analyticssdk.manager.SessionManager;
import com.drarelia.analyticssdk.utils.NetworkTypeUtil;

/**
 * 原生网络状态监听。显式 start 后跟随默认网络变化上报网络状态变更事件。
 */
public final class NetworkStateMonitor {

    private Context appContext;
    private ConnectivityManager manager;
    private ConnectivityManager.NetworkCallback callback;
    private String currentType = "unknown";
    private int changeCount = 0;
    /** The sid that changeCount counts in; a new sid starts the count again. */
    private String changeCountSid = "";

    public void start(Context context) {
        stop();
        try {
            manager = (ConnectivityManager) context.getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            appContext = context.getApplicationContext();
            if (manager == null) return;
            // The initial type is recorded silently, so the first event describes the first change
            // after start.
            currentType = resolve(manager.getActiveNetwork());
            callback = new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network network) {
                    update(resolve(network));
                }

                @Override public void onLost(Network network) {
                    // The forced state 0 selects the offline-lost event instead of a
                    // previous-to-next transition.
                    update("unknown", 0);
                }

                @Override public void onCapabilitiesChanged(Network network,
                                                            NetworkCapabilities capabilities) {
                    update(resolve(capabilities));
                }
            };
            manager.registerDefaultNetworkCallback(callback);
        } catch (Throwable ignored) {
            stop();
        }
    }

    public void stop() {
        if (manager != null && callback != null) {
            try {
                manager.unregisterNetworkCallback(callback);
            } catch (Throwable ignored) {
            }
        }
        manager = null;
        appContext = null;
        callback = null;
        currentType = "unknown";
        changeCount = 0;
    }

    private void update(String next) {
        // Integer.MIN_VALUE marks that no online state is forced, so a normal transition event is
        // built.
        update(next, Integer.MIN_VALUE);
    }

    private void update(String next, int forcedOnlineState) {
        // Serialises the compare-and-swap of currentType and the counter across callback
        // invocations.
        synchronized (this) {
            next = NetworkStateChangeEvent.normalize(next);
            // Example: a capability change that still resolves to "wifi" while currentType is
            // "wifi" emits nothing.
            if (next.equals(currentType)) return;
            String previous = currentType;
            currentType = next;
            String sid = SessionManager.getInstance().getSessionId();
            if (!sid.equals(changeCountSid)) {
                changeCountSid = sid;
                changeCount = 0;
            }
            // The counter grows by one for every emitted event in the sid, whichever variant is
            // built.
            NetworkStateChangeEvent event = forcedOnlineState == 0
                    ? NetworkStateChangeEvent.offlineLost(++changeCount,
                    NetworkTypeUtil.getCarrier(appContext))
                    : new NetworkStateChangeEvent(next, previous, ++changeCount,
                    NetworkTypeUtil.getCarrier(appContext));
            AnalyticsSdk.getInstance().track(event);
        }
    }

    private String resolve(Network network) {
        // Read once, since stop() on another thread may clear the field between check and use.
        ConnectivityManager current = manager;
        return network == null || current == null ? "unknown"
                : resolve(current.getNetworkCapabilities(network));
    }

    private String resolve(NetworkCapabilities capabilities) {
        return reportedNetworkType(NetworkTypeUtil.fromCapabilities(appContext, capabilities));
    }

    /**
     * 蜂窝类型保留各自的代际（cellular_2g 至 cellular_5g），
     * 其余类型按 NetworkStateChangeEvent 规范化。
     */
    static String reportedNetworkType(String resolvedNetworkType) {
        // Each cellular generation keeps its own label; for example, "cellular_5g" is reported as
        // "cellular_5g", while any other value goes through NetworkStateChangeEvent.normalize.
        if ("cellular_2g".equals(resolvedNetworkType)
                || "cellular_3g".equals(resolvedNetworkType)
                || "cellular_4g".equals(resolvedNetworkType)
                || "cellular_5g".equals(resolvedNetworkType)) {
            return resolvedNetworkType;
        }
        return NetworkStateChangeEvent.normalize(resolvedNetworkType);
    }
}
