/*
 * Tracks visible Activities in a bounded stack of started-but-not-yet-stopped entries and reports
 * an AppPageViewEvent for each. On start it publishes the page as the shared current page key,
 * marks it visible in PageStayManager, and records the previous stack top as the referrer. It may
 * also register a one-shot pre-draw listener that reports the view, with load time measured up to
 * the first frame. On stop the entry is removed, any pending listener is detached, impression and
 * stay state are cleared, and when the top leaves, the current key falls back to the new top. The
 * stack going empty or non-empty drives SessionManager background and foreground.
 */
package com.drarelia.analyticssdk.observer;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;

import com.drarelia.analyticssdk.config.SdkConfig;
import com.drarelia.analyticssdk.core.AnalyticsSdk;
import com.drarelia.analyticssdk.entity.AppPageViewEvent;
import com.drarelia.analyticssdk.manager.AdImpressionManager;
import com.drarelia.analyticssdk.manager.PageNameMapper;
import com.drarelia.analyticssdk.manager.PageStayManager;
import com.drarelia.analyticssdk.manager.SessionManager;
import com.drarelia.analyticssdk.manager.UserManager;
import com.drarelia.analyticssdk.utils.SdkLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Activity 生命周期观察者 - 自动上报 AppPageViewEvent
 */
public class ActivityLifecycleObserver implements Application.ActivityLifecycleCallbacks {

    /**
     * 全局当前页面 key，供其他 observer 读取
     */
    private static volatile String currentPageKey = "/main";

    /**
     * Static so other observers can read which page is current; the Activity path and
     * FragmentTracker both write it, and the most recent write wins.
     */
    public static String getCurrentPageKey() {
        return currentPageKey;
    }

    /**
     * Package-private so FragmentTracker, in the same package, can write the key when a fragment
     * becomes visible.
     */
    static void updateCurrentPageKey(String pageKey) {
        currentPageKey = pageKey;
    }

    /**
     * 手动切换页面时更新 currentPageKey
     */
    public static void updateCurrentPageForManual(String pageKey) {
        updateCurrentPageKey(pageKey);
    }

    // 页面栈，记录当前显示的 Activity
    private static class PageInfo {
        final String pageKey;
        final String pageName;
        final long enterTime;
        final Activity activity;  // 持有 Activity 引用，用于清理

        PageInfo(String pageKey, String pageName, long enterTime, Activity activity) {
            this.pageKey = pageKey;
            this.pageName = pageName;
            this.enterTime = enterTime;
            this.activity = activity;
        }
    }

    /**
     * Plain list with no locking; Activity lifecycle callbacks are delivered on the main thread.
     */
    private final List<PageInfo> pageStack = new ArrayList<>();
    // 正在等待首帧绘制的 Activity 及其监听器
    private final ConcurrentHashMap<Activity, ViewTreeObserver.OnPreDrawListener> activeTimers = new ConcurrentHashMap<>();

    /** 页面栈最大深度，超过则丢弃最老的条目，防止异常场景下内存泄漏 */
    private final int maxPageStackSize = SdkConfig.MAX_PAGE_STACK_SIZE;

    /** 是否上报页面浏览事件 */
    private final boolean reportPageViews;

    public ActivityLifecycleObserver() {
        this(true);
    }

    /**
     * When false, the stack, session and page-stay bookkeeping still runs; only the pre-draw
     * listener and the page-view event are skipped.
     */
    public ActivityLifecycleObserver(boolean reportPageViews) {
        this.reportPageViews = reportPageViews;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Activity 创建，不做处理
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Activity 启动
        try {
            // 页面栈为空时通知会话管理器进入前台
            if (pageStack.isEmpty()) {
                // Fires only on the empty-to-one transition; starting A and then B calls
                // onAppForeground once.
                SessionManager.getInstance().onAppForeground();
            }

            // 获取页面信息（精确 key + 扁平化名称）
            PageNameMapper.PageInfo pageInfo = PageNameMapper.getPage(activity);
            final String pageKey = pageInfo.pageKey;
            final String pageName = pageInfo.pageName;
            updateCurrentPageKey(pageKey);

            // 通知页面停留管理器：页面可见
            PageStayManager.getInstance().onPageVisible(pageKey, pageName);

            // 推栈前取栈顶，作为来源页面
            final String fromKey = pageStack.isEmpty() ? "" : pageStack.get(pageStack.size() - 1).pageKey;
            // Read before the push further down, so the referrer is the page underneath; for the
            // first Activity both key and name are "".
            final String fromPage = pageStack.isEmpty() ? "" : pageStack.get(pageStack.size() - 1).pageName;
            // 捕获页面进入时间，用于计算 page_load_time
            final long enterTime = System.currentTimeMillis();

            if (reportPageViews) {
                // 使用 OnPreDrawListener 在首帧绘制前回调时上报
                // page_load_time = 进入时间 → 首帧可见
                final View view = activity.getWindow().getDecorView().getRootView();
                // A one-element array lets the anonymous listener flip a flag it captured, so a
                // second pre-draw arriving before removal takes effect cannot report twice.
                final boolean[] reported = {false};
                // 若首帧一直未回调，监听器会持有 Activity，因此在 onActivityStopped / onActivityDestroyed 中清理
                ViewTreeObserver.OnPreDrawListener callback = new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        if (!reported[0]) {
                            reported[0] = true;
                            // Elapsed wall time from start to first pre-draw; for example, started
                            // at 1 000 ms and first pre-draw at 1 180 ms gives 180.
                            int pageLoadTime = (int) (System.currentTimeMillis() - enterTime);
                            reportPageEvents(activity, pageKey, pageName, fromKey, fromPage, pageLoadTime);
                            removeListener(view,this);
                            activeTimers.remove(activity);
                        }
                        return true;
                    }
                };
                // 注册一次性监听，并记录以便页面停止或销毁时移除
                view.getViewTreeObserver().addOnPreDrawListener(callback);
                // Keyed by Activity so stop or destroy can find and detach a listener whose first
                // frame never came.
                activeTimers.put(activity,callback);
            }

            // Drops the oldest entry (index 0) before pushing, so the size never exceeds the
            // limit; a dropped Activity is no longer found when it stops.
            if (pageStack.size() >= this.maxPageStackSize) {// 超过最大深度时丢弃最老的条目
                pageStack.remove(0);
            }
            pageStack.add(new PageInfo(pageKey, pageName, enterTime, activity));
        } catch (Exception e) {
            // Exceptions are logged and swallowed so a tracking failure never propagates into the
            // host app's lifecycle dispatch.
            SdkLog.e("ActivityLifecycleObserver", "onActivityStarted 异常", e);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Activity 停止，从页面栈中移除对应条目
        try {
            // Matches by reference and takes the first match from the bottom of the stack.
            int index = -1;
            for (int i = 0; i < pageStack.size(); i++) {
                if (pageStack.get(i).activity == activity) {
                    index = i;
                    break;
                }
            }
            // Untracked Activities, such as ones dropped by the size limit, return here without
            // triggering background, listener removal or stay updates; onActivityDestroyed still
            // detaches their listener.
            if (index < 0) return;
            boolean wasTop = index == pageStack.size() - 1;
            PageInfo removed = pageStack.remove(index);
            // 页面栈为空时通知会话管理器进入后台
            if (pageStack.isEmpty()) {
                // Background is signalled only when the last tracked entry leaves, before the page
                // is hidden in PageStayManager.
                SessionManager.getInstance().onAppBackground();
            }
            // A listener still here means the first frame never drew; removing it prevents a page
            // view for a page that is already stopped.
            ViewTreeObserver.OnPreDrawListener remove = activeTimers.remove(activity);
            if (remove != null){
                removeListener(activity.getWindow().getDecorView().getRootView(), remove);
            }
            // 清除该页面的曝光记录
            AdImpressionManager.getInstance().clearPage(removed.pageKey);
            // 通知页面停留管理器：页面不可见
            PageStayManager.getInstance().onPageHidden(removed.pageKey);

            // 栈顶回到上一页时，同步 currentPageKey，避免全程停留在最后进入的页面
            if (wasTop && !pageStack.isEmpty()) {
                // Example: with stack [A, B], when B stops the current key becomes A's key again;
                // when A stops under B, the current key stays as B (or its fragment) left it.
                String topKey = pageStack.get(pageStack.size() - 1).pageKey;
                updateCurrentPageKey(topKey);
            }
        } catch (Exception e) {
            SdkLog.e("ActivityLifecycleObserver", "onActivityStopped 异常", e);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Activity 销毁，清理泄漏的 Activity 引用
        try {
            // Destroy can arrive after a stop that returned early, or for an Activity that is
            // still stacked, so the listener and entries are cleaned up again here.
            ViewTreeObserver.OnPreDrawListener viewTreeObserverOnPreDrawListener = activeTimers.remove(activity);
            if (viewTreeObserverOnPreDrawListener != null) {
                // 移除尚未回调的首帧监听
                removeListener(activity.getWindow().getDecorView().getRootView(), viewTreeObserverOnPreDrawListener);
            }
            // Iterates backwards so remove(i) does not shift indexes still to be visited, and
            // removes every entry for this Activity; unlike the stop path, it never signals
            // background.
            for (int i = pageStack.size() - 1; i >= 0; i--) {
                if (pageStack.get(i).activity == activity) {
                    pageStack.remove(i);
                }
            }
        } catch (Exception e) {
            SdkLog.e("ActivityLifecycleObserver", "onActivityDestroyed 异常", e);
        }
    }


    /**
     * 移除 OnPreDrawListener，忽略移除过程中的异常
     */
    private void removeListener(View view, ViewTreeObserver.OnPreDrawListener listener){
        // Any exception from the observer lookup or removal is swallowed, so cleanup never throws
        // into the lifecycle callbacks.
        try {
            ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
            viewTreeObserver.removeOnPreDrawListener(listener);
        }catch (Exception e){
            // 忽略
        }

    }

    /**
     * 上报完整的页面事件.
     *
     * <p>包括 page_load_time、pg/refpg 及页面停留链路上下文.</p>
     *
     * @param activity 当前页面 Activity
     * @param pageKey 当前页面 key
     * @param pageName 当前页面名称
     * @param fromKey 来源页面 key
     * @param fromPage 来源页面名称
     * @param loadTimeMs 页面加载耗时, 单位 ms
     */
    private void reportPageEvents( Activity activity, String pageKey, String pageName,
                                 String fromKey, String fromPage, int loadTimeMs) {
        try {
            String userType = UserManager.getUserType();
            // Runs inside the first pre-draw, so the root view is normally laid out; a zero or
            // missing width or height is sent as -1.
            View decorView = activity == null ? null : activity.getWindow().getDecorView().getRootView();
            int screenWidth = decorView != null && decorView.getWidth() > 0 ? decorView.getWidth() : -1;
            int screenHeight = decorView != null && decorView.getHeight() > 0 ? decorView.getHeight() : -1;

            // The key and name fill two argument positions each, and the instance id and enter
            // timestamp come from PageStayManager for the key marked visible in onActivityStarted.
            AppPageViewEvent event = new AppPageViewEvent(
                    userType,
                    pageKey,
                    pageName,
                    fromKey,
                    fromPage,
                    pageKey,
                    pageName,
                    loadTimeMs,
                    PageStayManager.getInstance().pageInstanceId(pageKey),
                    PageStayManager.getInstance().pageEnterTs(pageKey),
                    screenWidth,
                    screenHeight,
                    ""
            );
            AnalyticsSdk.getInstance().track(event);
        } catch (Exception e) {
            SdkLog.e("ActivityLifecycleObserver", "AppPageViewEvent 上报失败", e);
        }
    }

}
