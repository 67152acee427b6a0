/*
 * Robolectric tests of automatic tracking. They cover activity and fragment page views with names
 * and referrers, page-only mode, taps that become page clicks, swipes counted as scrolls, manual
 * navigation, lifecycle events, default-network changes and session summaries. Each test starts
 * the SDK with a chosen AutoTrackMode and drives activities through ActivityController. It then
 * waits for the uploaded event whose name and payload match a predicate. Page keys are reported
 * without their leading slash, so the route /goods/detail is matched as goods/detail.
 */
package com.drarelia.analyticssdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.drarelia.analyticssdk.ITrackablePage;
import com.drarelia.analyticssdk.annotation.PageRoute;
import com.drarelia.analyticssdk.config.AutoTrackMode;
import com.drarelia.analyticssdk.manager.PageNameMapper;
import com.drarelia.analyticssdk.manager.SessionBehaviorManager;
import com.drarelia.analyticssdk.manager.SessionManager;
import com.drarelia.analyticssdk.observer.ActivityLifecycleObserver;
import com.drarelia.analyticssdk.observer.FragmentTracker;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

public class AutoTrackTest extends SdkTestCase {

    /**
     * Plain activity with no route; its page is reported under the key home, and the first test
     * names it through a /home mapping.
     */
    public static class HomeActivity extends Activity {
    }

    @PageRoute(name = "Detail page", key = "/goods/detail")
    public static class DetailActivity extends Activity {
    }

    /**
     * Has no route of its own; its key comes only from the page key provider installed in the
     * first test.
     */
    public static class OrderActivity extends Activity {
    }

    /**
     * Fragment that names its own page through ITrackablePage. Its page views, clicks and tab
     * switches are reported as tabs/discover named Discover, not under the hosting activity.
     */
    public static class TabFragment extends Fragment implements ITrackablePage {
        @Override
        public View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, Bundle state) {
            return new FrameLayout(inflater.getContext());
        }

        @Override
        public String getPageKey() {
            return "/tabs/discover";
        }

        @Override
        public String getPageName() {
            return "Discover";
        }
    }

    public static class TabsActivity extends FragmentActivity {
        /**
         * Created with the activity and kept in a field, so trackTabSwitch can be handed the same
         * instance that was added to the layout.
         */
        final TabFragment tab = new TabFragment();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout root = new FrameLayout(this);
            // The fragment transaction adds into a container looked up by id, so the root needs
            // one; generateViewId gives an id that clashes with no other view.
            root.setId(View.generateViewId());
            setContentView(root);
            // commitNow attaches the fragment synchronously inside onCreate, so it is in place
            // before setup moves the activity on to resume.
            getSupportFragmentManager().beginTransaction().add(root.getId(), tab).commitNow();
        }
    }

    /**
     * Marks the application debuggable; the QA trigger methods used after it return true only on a
     * debuggable host.
     */
    private void debuggable() {
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    }

    /**
     * Returns the event when its payload page_key equals key and null otherwise, so it can be used
     * inside awaitEvent predicates. optString lets events without a page_key simply fail to match.
     */
    private static JSONObject byKey(String key, JSONObject event) {
        return key.equals(payload(event).optString("page_key")) ? event : null;
    }

    @Test
    public void activitiesReportPageViewsWithNamesAndReferrers() throws Exception {
        // Initialises through the full init overload rather than the init helper. Waiting for
        // sdk_init before adding the mapping orders setup before the first activity starts.
        sdk.init(app, "app1", encrypt(config().toString()), "ch1", "u1", null, true);
        awaitEvent("sdk_init");
        // The mapping is registered before HomeActivity is created, so its first page view already
        // carries the mapped name.
        PageNameMapper.addMapping("/home", "Home page");
        Robolectric.buildActivity(HomeActivity.class).setup();
        JSONObject home = awaitEvent("app_page_view", e -> byKey("home", e) != null);
        assertEquals("Home page", payload(home).getString("page_name"));
        // page_load_time is only checked to be non-negative, since setup under Robolectric can
        // finish within a single millisecond.
        assertTrue(payload(home).getInt("page_load_time") >= 0);
        Robolectric.buildActivity(DetailActivity.class).setup();
        JSONObject detail = awaitEvent("app_page_view", e -> byKey("goods/detail", e) != null);
        assertEquals("Detail page", payload(detail).getString("page_name"));
        // The referrer is home because DetailActivity started while HomeActivity was the current
        // page.
        assertEquals("home", payload(detail).getString("referrer_page_key"));

        // The dynamic route folds any /order/{id} key into the page /order named Order. The
        // provider gives OrderActivity the concrete key /order/42, yet the event is found under
        // order, not order/42.
        PageNameMapper.registerDynamicRoute("/order/{id}", "/order", "Order");
        PageNameMapper.setPageKeyProvider(activity -> activity instanceof OrderActivity ? "/order/42" : null);
        try {
            Robolectric.buildActivity(OrderActivity.class).setup();
            JSONObject order = awaitEvent("app_page_view", e -> byKey("order", e) != null);
            assertEquals("Order", payload(order).getString("page_name"));
            // The cart view must name Order as its referrer, so the normalised order page, with
            // its mapped name, became the current page.
            sdk.trackNavigation("/cart", "Cart");
            JSONObject cart = awaitEvent("app_page_view", e -> byKey("cart", e) != null);
            assertEquals("Order", payload(cart).getString("referrer_page_name"));
        } finally {
            PageNameMapper.setPageKeyProvider(null);
            PageNameMapper.clearDynamicRoutes();
        }
    }

    @Test
    public void pageOnlyModeKeepsPageStaysWithoutPageViews() throws Exception {
        // Debuggable so debugTriggerSessionSummaryForQa can end the session below.
        debuggable();
        init(config(), AutoTrackMode.PAGE_ONLY);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        sleep(20);
        home.pause().stop();
        assertTrue(sdk.debugTriggerSessionSummaryForQa());
        JSONObject summary = awaitEvent("app_session_summary");
        // In PAGE_ONLY mode the summary lists a stay for home and counts one page, while no
        // app_page_view event is sent at all.
        assertTrue(payload(summary).getJSONArray("page_stay_list").toString().contains("home"));
        assertEquals(1, payload(summary).getInt("page_count"));
        assertTrue(events("app_page_view").isEmpty());
    }

    @Test
    public void fragmentsReportTheirOwnPageKeysAndTabSwitchesNavigate() throws Exception {
        // FULL mode enables page views and tap tracking; HomeActivity starts first so that
        // TabsActivity opens on top of it.
        init(config(), AutoTrackMode.FULL);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        ActivityController<TabsActivity> tabs = Robolectric.buildActivity(TabsActivity.class).setup();
        TabsActivity activity = tabs.get();
        JSONObject view = awaitEvent("app_page_view", e -> byKey("tabs/discover", e) != null);
        assertEquals("Discover", payload(view).getString("page_name"));
        home.pause().stop(); // the activity below stops after the one above has started
        // The tap goes to the tabs activity's decor view. Down and up at the same point and
        // instant make one tap, and it is attributed to the fragment's page.
        View decor = activity.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        touch(decor, MotionEvent.ACTION_DOWN, 10, 10, now);
        touch(decor, MotionEvent.ACTION_UP, 10, 10, now);
        JSONObject click = awaitEvent("page_click");
        assertEquals("tabs/discover", payload(click).getString("page_key"));
        assertEquals("Discover", payload(click).getString("page_name"));
        // trackTabSwitch with the fragment sends a navigation event under the fragment's own key.
        sdk.trackTabSwitch(activity.tab);
        JSONObject navigation = awaitEvent("navigation");
        assertEquals("tabs/discover", payload(navigation).getString("page_key"));
        // The discover views are counted after drain so that every event sent so far is included.
        // After FragmentTracker is disabled, pausing and resuming the activity must add no further
        // discover page views.
        drain();
        long views = events("app_page_view").stream().filter(e -> byKey("tabs/discover", e) != null).count();
        FragmentTracker.disable(app);
        tabs.pause().resume();
        drain();
        assertEquals(views, events("app_page_view").stream().filter(e -> byKey("tabs/discover", e) != null).count());
    }

    @Test
    public void navigationReportsAfterTheFirstFrameAndMovesTheCurrentPage() throws Exception {
        init(config(), AutoTrackMode.DISABLED);
        sdk.trackNavigation("/search/result", "Search result");
        JSONObject view = awaitEvent("app_page_view", e -> byKey("search/result", e) != null);
        assertEquals("Search result", payload(view).getString("page_name"));
        assertEquals("search/result", payload(awaitEvent("navigation")).getString("page_key"));
        assertTrue(ActivityLifecycleObserver.getCurrentPageKey().endsWith("search/result"));
    }

    /**
     * Builds a single-pointer MotionEvent with the given down time and the current event time,
     * dispatches it through the decor view as the window would, and recycles it afterwards.
     */
    private static void touch(View decor, int action, float x, float y, long downAt) {
        MotionEvent event = MotionEvent.obtain(downAt, SystemClock.uptimeMillis(), action, x, y, 0);
        decor.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void tapsBecomeThrottledPageClicksAndSwipesCountAsScrolls() throws Exception {
        init(config(), AutoTrackMode.FULL);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity activity = controller.get();
        View decor = activity.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        // Two taps at the same instant. Only the first, at 100,200, becomes a page_click; the
        // second is throttled, which the single click counted after drain confirms.
        touch(decor, MotionEvent.ACTION_DOWN, 100, 200, now);
        touch(decor, MotionEvent.ACTION_UP, 100, 200, now);
        touch(decor, MotionEvent.ACTION_DOWN, 50, 50, now);
        touch(decor, MotionEvent.ACTION_UP, 50, 50, now);
        JSONObject click = awaitEvent("page_click");
        assertEquals("home", payload(click).getString("page_key"));
        // click_page_x is the raw x of 100. click_x_percent is 100 * 100 / decor width, matched
        // within one point; a 320-pixel-wide decor, for example, gives 10000 / 320 = 31.
        assertEquals(100, payload(click).getInt("click_page_x"));
        assertEquals(100 * 100 / decor.getWidth(), payload(click).getInt("click_x_percent"), 1);
        // screen_width is taken from the display metrics, not from the decor view.
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, payload(click).getInt("screen_width"));

        // Baseline scroll count, read before the swipe because the session may already hold
        // scrolls from earlier input.
        int scrolls = SessionBehaviorManager.getInstance().snapshot().scrollCount;
        sleep(60);
        // A down at y 400 and an up at y 100 move 300 pixels vertically. This counts as exactly
        // one scroll and produces no page_click.
        touch(decor, MotionEvent.ACTION_DOWN, 100, 400, now);
        touch(decor, MotionEvent.ACTION_UP, 100, 100, now);
        assertEquals(scrolls + 1, SessionBehaviorManager.getInstance().snapshot().scrollCount);
        drain();
        assertEquals(1, events("page_click").size());
        // After destroy the window callback is the activity itself, so no SDK wrapper stays in
        // front of it.
        controller.pause().stop().destroy();
        assertSame(activity, activity.getWindow().getCallback());
    }

    @Test
    public void backgroundAndReturnReportLifecycleEvents() throws Exception {
        // Lifecycle events are still reported with auto tracking DISABLED.
        init(config(), AutoTrackMode.DISABLED);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        home.recreate(); // a rotation keeps the app in the foreground
        drain();
        // Checked after drain, so any background event caused by recreate would already have
        // arrived.
        assertTrue(events("app_lifecycle").stream().noneMatch(
                e -> "background".equals(payload(e).optString("lifecycle_event_key"))));
        home.pause().stop();
        awaitEvent("app_lifecycle", e -> "background".equals(payload(e).optString("lifecycle_event_key")));
        // Returning from the background yields both warm_start and foreground, and this first
        // foreground in the session is counted as 1.
        home.restart().resume();
        awaitEvent("app_lifecycle", e -> "warm_start".equals(payload(e).optString("lifecycle_event_key")));
        JSONObject foreground = awaitEvent("app_lifecycle",
                e -> "foreground".equals(payload(e).optString("lifecycle_event_key")));
        assertEquals(1, payload(foreground).getInt("foreground_count_in_sid"));

        home.pause().stop();
        // Marks the background as having lasted 31 minutes. On return a new sid starts, and the
        // foreground counter restarts at 1 in it.
        assertTrue(SessionManager.getInstance().debugSetBackgroundElapsedForQa(31 * 60 * 1000L));
        home.restart().resume();
        // The predicate requires a sid different from the earlier foreground event, so it cannot
        // match that event again.
        JSONObject inNewSid = awaitEvent("app_lifecycle", e -> !foreground.optString("sid").equals(e.optString("sid"))
                && "foreground".equals(payload(e).optString("lifecycle_event_key")));
        assertEquals(1, payload(inNewSid).getInt("foreground_count_in_sid"));
    }

    @Test
    public void defaultNetworkChangesAreReportedWithTheirCount() throws Exception {
        init(config(), AutoTrackMode.DISABLED);
        // The phone-state permission and an LTE data type let a cellular transport be reported as
        // cellular_4g.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        shadowOf((android.telephony.TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setDataNetworkType(android.telephony.TelephonyManager.NETWORK_TYPE_LTE);
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        NetworkCapabilities cellular = ShadowNetworkCapabilities.newInstance();
        shadowOf(cellular).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        // Every registered callback gets a wifi change and then a cellular change for the same
        // network, giving one wifi to cellular_4g transition.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(ShadowNetwork.newInstance(7), wifi);
            callback.onCapabilitiesChanged(ShadowNetwork.newInstance(7), cellular);
        }
        JSONObject change = awaitEvent("network_state_change",
                e -> "wifi".equals(payload(e).optString("from_network_type")));
        assertEquals("cellular_4g", payload(change).getString("to_network_type"));
        // change_count_in_sid equals the number of network_state_change events received so far in
        // this session.
        assertEquals(events("network_state_change").size(), payload(change).getInt("change_count_in_sid"));

        // Re-initialising SessionManager starts a new session, so the next change, back to wifi,
        // is counted as the first in that sid.
        SessionManager.getInstance().initialize();
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(ShadowNetwork.newInstance(7), wifi);
        }
        JSONObject inNewSid = awaitEvent("network_state_change",
                e -> "cellular_4g".equals(payload(e).optString("from_network_type")));
        assertEquals(1, payload(inNewSid).getInt("change_count_in_sid"));
    }

    @Test
    public void eachEndedSessionGetsOneSummaryAndANewSid() throws Exception {
        // Debuggable so both QA session triggers below are allowed.
        debuggable();
        init(config(), AutoTrackMode.DISABLED);
        sdk.trackEvent("business_evt", null);
        awaitEvent("business_evt");
        String first = sdk.getSessionId();
        assertTrue(sdk.debugTriggerSessionSummaryForQa());
        JSONObject forced = awaitEvent("app_session_summary");
        assertEquals(first, forced.getString("sid"));
        assertEquals("forced", payload(forced).getString("session_end_reason"));
        // Three events in total fit the two startup events plus business_evt, and only
        // business_evt counts as a business event.
        assertEquals(1, payload(forced).getInt("business_event_count"));
        assertEquals(3, payload(forced).getInt("event_count_total"));
        assertEquals("business_evt", payload(forced).getString("last_event_name"));
        // Ending a session through the trigger also opens a new sid, which is read here for the
        // idle check.
        String second = sdk.getSessionId();
        assertNotEquals(first, second);

        // The idle end summarises the second session under its own sid and moves to yet another
        // one. Drain then shows exactly two summaries, one per ended session.
        assertTrue(sdk.debugTriggerIdleSessionSummaryForQa());
        JSONObject idle = awaitEvent("app_session_summary", e -> second.equals(e.optString("sid")));
        assertEquals("idle", payload(idle).getString("session_end_reason"));
        assertNotEquals(second, sdk.getSessionId());
        drain();
        assertEquals(2, events("app_session_summary").size());
    }
}
