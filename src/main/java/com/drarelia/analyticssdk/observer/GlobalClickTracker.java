/*
 * Watches the touches of each activity's window. On resume it puts a proxy in front of the
 * window's own callback that passes every call on to it and looks at each touch on the way. A
 * finished gesture goes to SessionBehaviorManager (a multi-finger one as a pinch); a tap becomes a
 * PageClickEvent for the current page, at most one per SdkConfig.CLICK_THROTTLE_DURATION_MS. A
 * destroyed activity's window gets its own callback back.
 */
package com.drarelia.analyticssdk.observer;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;

import com.drarelia.analyticssdk.config.SdkConfig;
import com.drarelia.analyticssdk.core.AnalyticsSdk;
import com.drarelia.analyticssdk.entity.PageClickEvent;
import com.drarelia.analyticssdk.manager.PageNameMapper;
import com.drarelia.analyticssdk.manager.SessionBehaviorManager;
import com.drarelia.analyticssdk.utils.SdkLog;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class GlobalClickTracker implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "GlobalClickTracker";

    /** Time of the last reported click; shared by all windows. */
    private long lastClickAt = -1;

    @Override
    public void onActivityResumed(Activity activity) {
        Window window = activity.getWindow();
        if (window == null || window.getCallback() == null || watcherOf(window) != null) return;
        window.setCallback((Window.Callback) Proxy.newProxyInstance(Window.Callback.class.getClassLoader(),
                new Class<?>[]{Window.Callback.class}, new TouchWatcher(activity, window.getCallback())));
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Window window = activity.getWindow();
        TouchWatcher watcher = window == null ? null : watcherOf(window);
        if (watcher != null) window.setCallback(watcher.original);
    }

    /** The watcher in front of the window's callback, or null when there is none. */
    private static TouchWatcher watcherOf(Window window) {
        Window.Callback callback = window.getCallback();
        if (callback == null || !Proxy.isProxyClass(callback.getClass())) return null;
        InvocationHandler handler = Proxy.getInvocationHandler(callback);
        return handler instanceof TouchWatcher ? (TouchWatcher) handler : null;
    }

    /** Reports a tap at (x, y) in the window, unless one was reported within the throttle. */
    private void onTap(Activity activity, float x, float y) {
        long now = System.currentTimeMillis();
        if (lastClickAt >= 0 && now - lastClickAt < SdkConfig.CLICK_THROTTLE_DURATION_MS) return;
        lastClickAt = now;
        View decor = activity.getWindow().getDecorView();
        int width = decor.getWidth();
        int height = decor.getHeight();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        String pageKey = ActivityLifecycleObserver.getCurrentPageKey();
        AnalyticsSdk.getInstance().track(new PageClickEvent(pageKey, PageNameMapper.getPageName(pageKey),
                Math.round(x), Math.round(y),
                width > 0 ? Math.round(x * 100f / width) : -1,
                height > 0 ? Math.round(y * 100f / height) : -1,
                metrics.widthPixels, metrics.heightPixels));
    }

    /** Follows one gesture at a time: where and when it began, and whether a second finger came. */
    private final class TouchWatcher implements InvocationHandler {
        final Window.Callback original;
        private final Activity activity;
        private final int touchSlop;
        private float downX;
        private float downY;
        private long downAt;
        private boolean multiFinger;

        TouchWatcher(Activity activity, Window.Callback original) {
            this.activity = activity;
            this.original = original;
            this.touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if ("dispatchTouchEvent".equals(method.getName()) && args != null && args[0] instanceof MotionEvent) {
                try {
                    watch((MotionEvent) args[0]);
                } catch (Exception e) {
                    SdkLog.w(TAG, "触摸采集失败", e);
                }
            }
            try {
                return method.invoke(original, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }

        private void watch(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downY = event.getY();
                    downAt = event.getEventTime();
                    multiFinger = false;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    if (!multiFinger) SessionBehaviorManager.getInstance().recordPinch();
                    multiFinger = true;
                    break;
                case MotionEvent.ACTION_UP:
                    float deltaY = event.getY() - downY;
                    boolean moved = Math.hypot(event.getX() - downX, deltaY) > touchSlop;
                    SessionBehaviorManager.getInstance().recordTouch(moved, deltaY, event.getEventTime() - downAt);
                    if (!moved && !multiFinger) onTap(activity, event.getX(), event.getY());
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
