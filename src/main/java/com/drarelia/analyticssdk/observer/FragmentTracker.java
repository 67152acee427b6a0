/*
 * Reports fragment page views through the same shared state as the Activity path: the current page
 * key, PageStayManager and AnalyticsSdk. enable registers an Activity callback that attaches one
 * static fragment callback to every FragmentActivity created afterwards, and resumed fragments
 * then flow through resolvePageInfo and doReportPageView. doReportPageView chains stay tracking
 * from the last fragment key, writes the shared current key, and drops a repeat page view for the
 * same key within 500 ms. Manual calls bypass the reportPageViews switch. All state is static;
 * enable and disable reset it under the class lock.
 */
package com.drarelia.analyticssdk.observer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.drarelia.analyticssdk.ITrackablePage;
import com.drarelia.analyticssdk.core.AnalyticsSdk;
import com.drarelia.analyticssdk.entity.AppPageViewEvent;
import com.drarelia.analyticssdk.entity.NavigationEvent;
import com.drarelia.analyticssdk.manager.PageNameMapper;
import com.drarelia.analyticssdk.manager.PageStayManager;
import com.drarelia.analyticssdk.manager.UserManager;
import com.drarelia.analyticssdk.utils.SdkLog;

/**
 * Fragment 页面追踪器 - 通过 ActivityLifecycleCallbacks 动态注册。
 * <p>
 * 设计要点：
 * <ul>
 *   <li>enable 时通过 Class.forName 检查 androidx.fragment 是否可用</li>
 *   <li>共享状态复用：currentPageKey / PageStayManager / AnalyticsSdk 与 Activity 路径一致</li>
 *   <li>短时间内同一页面不重复上报 pageview</li>
 * </ul>
 */
public class FragmentTracker {

    private static final String TAG = "FragmentTracker";

    /**
     * An empty value means no fragment has been shown since enable or the last Activity start; it
     * is used as the referrer and to hide the previous fragment's stay.
     */
    private static volatile String lastFragmentPageKey = "";

    // FragmentLifecycleCallbacks 静态单例
    private static final FragmentManager.FragmentLifecycleCallbacks fragmentCallback =
            new FragmentManager.FragmentLifecycleCallbacks() {
                // Registered with recursive=true, so nested child fragments report when they
                // resume as well.
                @Override
                public void onFragmentResumed(@NonNull FragmentManager fm, @NonNull Fragment f) {
                    // After disable, an Activity created while enabled still holds this callback;
                    // it detaches itself there instead of reporting.
                    if (registeredCallback == null) {
                        fm.unregisterFragmentLifecycleCallbacks(this);
                        return;
                    }
                    doReportFragmentVisible(f, false);
                }
            };

    // ActivityLifecycleCallbacks（用于 enable/disable 动态注册）
    private static Application.ActivityLifecycleCallbacks registeredCallback;

    // ========== 公开 API ==========

    public static void reportFragmentVisible(Fragment fragment) {
        // Manual entry point; forces the page view even when automatic page views are disabled.
        doReportFragmentVisible(fragment, true);
    }

    @SuppressLint("RestrictedApi")
    static String[] resolvePageInfo(Fragment fragment) {
        // Returns {pageKey, pageName}, or null when the fragment is missing, a dialog, not
        // menu-visible, or its key cannot be resolved.
        if (fragment == null) return null;
        // DialogFragment 不参与 Fragment 页面路径
        if (fragment instanceof DialogFragment) return null;
        // 过滤不可见的 Fragment
        if (!fragment.isMenuVisible()) return null;

        String pageKey;
        String pageName;

        // Fragments that declare their own key are normalised by PageNameMapper; others derive a
        // key from their class.
        if (fragment instanceof ITrackablePage) {
            ITrackablePage trackableFragment = (ITrackablePage) fragment;
            pageKey = trackableFragment.getPageKey();
            pageName = trackableFragment.getPageName();
            // getPageKey() 返空不做降级，直接跳过上报
            if (pageKey == null || pageKey.isEmpty()) {
                SdkLog.w(TAG, fragment.getClass().getSimpleName()
                        + " getPageKey() 返回空值，跳过上报");
                return null;
            }
            // A null name falls back to the key itself, before normalisation. A given name is
            // kept for later lookups by key, as trackNavigation keeps its own.
            if (pageName == null) pageName = pageKey;
            else PageNameMapper.addMapping(pageKey, pageName);
            // 使用 PageNameMapper 解析规范化页面名
            PageNameMapper.PageInfo resolved = PageNameMapper.resolvePage(pageKey, pageName);
            pageKey = resolved.pageKey;
            pageName = resolved.pageName;
        } else {
            // 无法由类名解析页面 key（匿名类或混淆）时跳过上报
            pageKey = PageNameMapper.getPageKey(fragment.getClass());
            // "/unknown" is the value PageNameMapper.getPageKey returns for a class it cannot
            // name; such fragments are skipped.
            if ("/unknown".equals(pageKey)) {
                SdkLog.d(TAG, "Fragment getSimpleName() 返回空串，可能是混淆或匿名类，跳过上报");
                return null;
            }
            pageName = PageNameMapper.getPageName(pageKey);
        }
        return new String[]{pageKey, pageName};
    }

    /**
     * 手动上报 Tab 切换，发送 navigation_event + app_page_view。
     */
    public static void reportTabSwitch(Fragment fragment) {
        if (fragment == null) return;
        try {
            // A null result skips the navigation event as well as the page view.
            String[] info = FragmentTracker.resolvePageInfo(fragment);
            if (info == null) return;
            String pageKey = info[0];
            String pageName = info[1];
            // Tab 切换额外发送 navigation_event
            AnalyticsSdk.getInstance().track(
                    new NavigationEvent(pageKey, pageName));
            // Tab 切换 always 发送 pageview
            doReportPageView(info, true);
        } catch (Exception e) {
            SdkLog.e(TAG, "Tab 切换上报失败", e);
        }
    }

    /**
     * 解析 Fragment 页面信息并上报；forcePageView 为 true 时忽略 reportPageViews 开关。
     */
    private static void doReportFragmentVisible(Fragment fragment, boolean forcePageView) {
        if (fragment == null) return;
        try {
            String[] info = resolvePageInfo(fragment);
            if (info == null) return;
            doReportPageView(info, forcePageView);
        } catch (Exception e) {
            SdkLog.e(TAG, "Fragment 页面上报失败", e);
        }
    }

    /**
     * 公共 pageview + PageStayManager + currentPageKey 更新，由 doReportFragmentVisible 和 reportTabSwitch 共享。
     */
    private static void doReportPageView(String[] info, boolean forcePageView) {
        String pageKey = info[0];
        String pageName = info[1];

        // With no fragment shown yet, the referrer is the Activity's current page; for example,
        // the first fragment after an Activity start gets the Activity key as its referrer.
        String fromKey = lastFragmentPageKey.isEmpty()
                ? ActivityLifecycleObserver.getCurrentPageKey() : lastFragmentPageKey;
        String fromPage = PageNameMapper.getPageName(fromKey);

        // Closes the previous fragment's stay only when the key changes, so resuming the same page
        // does not end its stay.
        if (!lastFragmentPageKey.isEmpty() && !lastFragmentPageKey.equals(pageKey)) {
            PageStayManager.getInstance().onPageHidden(lastFragmentPageKey);
        }
        lastFragmentPageKey = pageKey;

        // Visibility and the current key are updated before the dedup check, so they change even
        // when the page view is suppressed.
        PageStayManager.getInstance().onPageVisible(pageKey, pageName);
        ActivityLifecycleObserver.updateCurrentPageKey(pageKey);

        // Example: /home tracked at t=1 000, /home again at 1 400 is skipped, and at 1 600 it is
        // sent; the window restarts only when a view is actually tracked.
        long now = System.currentTimeMillis();
        // Fragment 自洽去重：短时间内同一页面不重复发送 pageview
        if (pageKey.equals(lastReportedPageViewKey) && now - lastReportedPageViewAt < 500) {
            return;
        }

        // forcePageView bypasses the reportPageViews switch but not the 500 ms dedup window.
        if (reportPageViews || forcePageView) {
            AnalyticsSdk.getInstance().track(new AppPageViewEvent(
                    UserManager.getUserType(), pageKey, pageName,
                    fromKey, fromPage,
                    pageKey, pageName, 0,
                    PageStayManager.getInstance().pageInstanceId(pageKey),
                    PageStayManager.getInstance().pageEnterTs(pageKey),
                    -1, -1, ""
            ));
            lastReportedPageViewKey = pageKey;
            lastReportedPageViewAt = now;
        }
    }

    /**
     * 由类名推导页面 key
     */
    public static String resolvePageKey(String className) {
        return PageNameMapper.deriveKeyFromSimpleName(className);
    }

    // ========== Enable / Disable ==========

    // Fragment 去重状态
    private static volatile boolean reportPageViews = true;
    /**
     * Dedup state is read and written by doReportPageView and reset by enable and disable.
     */
    private static volatile String lastReportedPageViewKey = "";
    private static volatile long lastReportedPageViewAt = 0;

    /** 启用 Fragment 追踪，默认上报页面浏览。 */
    public static void enable(Application application) {
        enable(application, true);
    }

    /** 启用 Fragment 追踪。会自动检查 androidx.fragment 是否在 classpath。 */
    public static void enable(Application application, boolean reportPageViews) {
        // androidx.fragment 不可用时安全跳过
        try {
            // Only checks presence; when it is absent, this returns before any state or callback
            // is touched.
            Class.forName("androidx.fragment.app.FragmentActivity");
        } catch (ClassNotFoundException e) {
            SdkLog.d(TAG, "androidx.fragment 不可用，Fragment 追踪已跳过");
            return;
        }

        // The lock makes the swap of registeredCallback and the state reset atomic against a
        // concurrent disable.
        synchronized (FragmentTracker.class) {
            FragmentTracker.reportPageViews = reportPageViews;
            // 取消注册旧的 callback，防止重复调用 enable 导致 Fragment 回调被多次触发
            if (registeredCallback != null) {
                // Removes the previous registration so repeated enable calls do not deliver each
                // fragment event more than once.
                application.unregisterActivityLifecycleCallbacks(registeredCallback);
            }
            lastFragmentPageKey = "";
            lastReportedPageViewKey = "";
            lastReportedPageViewAt = 0;

            registeredCallback = new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
                    // Fragment callbacks are attached at creation, so Activities created before
                    // enable are never tracked.
                    if (!(activity instanceof FragmentActivity)) return;
                    ((FragmentActivity) activity)
                            .getSupportFragmentManager()
                            .registerFragmentLifecycleCallbacks(fragmentCallback, true);
                }

                // Clearing the key makes the first fragment of a newly started Activity use that
                // Activity's key as its referrer.
                @Override
                public void onActivityStarted(@NonNull Activity activity) {
                    // Activity 启动时重置 lastFragmentPageKey 让 currentPageKey 恢复
                    // 否则 lastFragmentPageKey 仍保留导航前的 key，导致 currentPageKey 指向旧页面（如 /main）
                    lastFragmentPageKey = "";
                }

                @Override
                public void onActivityDestroyed(@NonNull Activity activity) {
                    // The same static callback instance is detached from each manager as its
                    // Activity is destroyed.
                    if (activity instanceof FragmentActivity) {
                        ((FragmentActivity) activity)
                                .getSupportFragmentManager()
                                .unregisterFragmentLifecycleCallbacks(fragmentCallback);
                    }
                }

                @Override public void onActivityResumed(@NonNull Activity activity) {}
                @Override public void onActivityPaused(@NonNull Activity activity) {}
                @Override public void onActivityStopped(@NonNull Activity activity) {}
                @Override public void onActivitySaveInstanceState(@NonNull Activity activity,
                                                                @NonNull Bundle outState) {}
            };
            application.registerActivityLifecycleCallbacks(registeredCallback);
        }
    }

    /** 取消注册，释放引用。后续可重新调用 enable() */
    public static void disable(Application application) {
        // Also restores reportPageViews to true, so a later enable(application) reports page views
        // even if the earlier call passed false.
        synchronized (FragmentTracker.class) {
            if (registeredCallback != null) {
                application.unregisterActivityLifecycleCallbacks(registeredCallback);
                registeredCallback = null;
            }
            lastFragmentPageKey = "";
            lastReportedPageViewKey = "";
            lastReportedPageViewAt = 0;
            // 恢复静态配置到默认值，下一次 enable 时需要重新配置
            reportPageViews = true;
        }
    }
}
