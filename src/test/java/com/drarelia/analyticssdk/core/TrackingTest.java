/*
 * Checks the public tracking API end to end through the collector. The tests cover the typed,
 * JSON, Map and name-plus-properties forms of track; the dropping of blank, badly named, unlisted
 * and repeated events; uid, channel, version and user-type changes; params and device info; page
 * item events with mapped page names; and the dropping of ad impressions already reported. Each
 * test inits with auto-tracking disabled, then reads what the collector kept.
 */
package com.drarelia.analyticssdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drarelia.analyticssdk.config.AutoTrackMode;
import com.drarelia.analyticssdk.entity.*;
import com.drarelia.analyticssdk.enums.*;
import com.drarelia.analyticssdk.manager.PageNameMapper;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TrackingTest extends SdkTestCase {

    /**
     * Only nested JSONObjects are converted; JSONArray and JSONObject.NULL values go into the map
     * as they are. Used to exercise the Map overload of track.
     */
    private static Map<String, Object> toMap(JSONObject json) throws Exception {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            Object value = json.get(key);
            map.put(key, value instanceof JSONObject ? toMap((JSONObject) value) : value);
        }
        return map;
    }

    @Test
    public void eachFormOfTrackDeliversTheEventOnceWithTheCommonFields() throws Exception {
        init(config(), AutoTrackMode.DISABLED);
        sdk.track(new KeywordSearchEvent("shoes", 12));
        sdk.track(new GenericEvent("json_evt", Collections.singletonMap("k", "json")).toJson());
        sdk.track(toMap(new GenericEvent("map_evt", Collections.singletonMap("k", "map")).toJson()));
        sdk.trackEvent("custom_evt", Collections.singletonMap("k", "custom"));
        // The last-tracked event is awaited first, and drain then makes sure nothing is left
        // queued, so the count of exactly 1 for each name also shows no duplicates.
        JSONObject custom = awaitEvent("custom_evt");
        drain();
        for (String name : Arrays.asList("keyword_search", "json_evt", "map_evt", "custom_evt")) {
            assertEquals(name, 1, events(name).size());
        }
        assertEquals("map", payload(events("map_evt").get(0)).getString("k"));
        assertEquals("custom", payload(custom).getString("k"));
        assertEquals("app1", custom.getString("app_id"));
        assertEquals("ch1", custom.getString("channel"));
        assertEquals("u1", custom.getString("uid"));
        assertEquals(sdk.getSessionId(), custom.getString("sid"));
        assertTrue(custom.getLong("client_ts") > 0);
        assertEquals("Android", custom.getString("device"));
        // device_id is 32 characters long and event_id is 32 lowercase hex digits.
        assertEquals(32, custom.getString("device_id").length());
        assertTrue(custom.getString("event_id").matches("[a-f0-9]{32}"));
    }

    @Test
    public void blankInvalidUnlistedAndRepeatedEventsAreDropped() throws Exception {
        // 'Bad Name' is on the list, so its absence shows the name itself is rejected, not the
        // list. sdk_init and app_lifecycle are listed besides the test's own names.
        init(config().put("eventList", new org.json.JSONArray()
                .put("sdk_init").put("app_lifecycle").put("ok_evt").put("Bad Name").put("twice_evt")),
                AutoTrackMode.DISABLED);
        sdk.trackEvent("  ", null);
        sdk.trackEvent("Bad Name", null);
        sdk.trackEvent("unlisted_evt", null);
        JSONObject twice = new GenericEvent("twice_evt", null).toJson();
        // The same JSON object is tracked twice, and only one copy may arrive.
        sdk.track(twice);
        sdk.track(twice);
        sdk.trackEvent("ok_evt", null);
        awaitEvent("ok_evt");
        drain();
        assertTrue(events("Bad Name").isEmpty());
        assertTrue(events("unlisted_evt").isEmpty());
        assertEquals(1, events("twice_evt").size());
        // Of the 4 events, ok_evt and one twice_evt come from this test, and the other two were
        // not tracked by the test.
        assertEquals(4, received.size());
    }

    @Test
    public void userChannelAndVersionChangesReachLaterEventsAndParams() throws Exception {
        init(config(), AutoTrackMode.DISABLED);
        // setUid and setChannel are static and setAppVersion is on the instance. On events they
        // show up as uid, channel and client_version, while getParams reports the version under
        // app_version.
        AnalyticsSdk.setUid("u2");
        AnalyticsSdk.setChannel("c2");
        sdk.setAppVersion("2.3.4");
        sdk.trackEvent("after_change", null);
        JSONObject event = awaitEvent("after_change");
        assertEquals("u2", event.getString("uid"));
        assertEquals("c2", event.getString("channel"));
        assertEquals("2.3.4", event.getString("client_version"));

        AnalyticsSdk.setUserIdAndType("u3", "VIP");
        assertEquals("u3", AnalyticsSdk.getParams().get("uid"));
        assertEquals(UserTypeEnum.VIP.getLabel(), AnalyticsSdk.getParams().get("user_type"));
        assertEquals("2.3.4", AnalyticsSdk.getParams().get("app_version"));
        // Logout empties the uid and sets the user type back to the NORMAL label. updateUserType
        // then accepts the lowercase "vip" for the VIP label.
        AnalyticsSdk.logoutUser();
        assertEquals("", AnalyticsSdk.getParams().get("uid"));
        assertEquals(UserTypeEnum.NORMAL.getLabel(), AnalyticsSdk.getParams().get("user_type"));
        sdk.updateUserType("vip");
        assertEquals(UserTypeEnum.VIP.getLabel(), AnalyticsSdk.getParams().get("user_type"));
        sdk.trackEvent("after_logout", null);
        assertEquals("", awaitEvent("after_logout").getString("uid"));
    }

    @Test
    public void paramsAndDeviceInfoComeFromTheDeviceAndTheInitArguments() throws Exception {
        init(config(), AutoTrackMode.DISABLED);
        Map<String, Object> params = AnalyticsSdk.getParams();
        assertEquals("app1", params.get("app_id"));
        assertEquals("ch1", params.get("channel"));
        assertEquals(sdk.getSessionId(), params.get("sid"));
        assertEquals(android.os.Build.MODEL, params.get("device_model"));
        // Requested keys keep their order and unknown ones are skipped, so ["sid", "nope",
        // "app_id"] gives the keys [sid, app_id].
        assertEquals(Arrays.asList("sid", "app_id"),
                new java.util.ArrayList<>(AnalyticsSdk.getParams(Arrays.asList("sid", "nope", "app_id")).keySet()));
        Map<String, String> device = AnalyticsSdk.getDeviceCommonFields();
        assertEquals(android.os.Build.VERSION.RELEASE, device.get("system_version"));
        assertEquals(params.get("device_id"), device.get("device_id"));
        // The ad init info nests maps: screen_width comes from the display metrics, device_brand
        // from Build.MANUFACTURER, and the media channel from the init argument "ch1".
        Map<String, Object> info = sdk.getAdSdkInitInfo();
        @SuppressWarnings("unchecked")
        Map<String, Object> hardware = (Map<String, Object>) info.get("device_hardware_info");
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, hardware.get("screen_width"));
        assertEquals(android.os.Build.MANUFACTURER, hardware.get("device_brand"));
        @SuppressWarnings("unchecked")
        Map<String, Object> media = (Map<String, Object>) info.get("media_info");
        assertEquals("ch1", media.get("channel"));
    }

    @Test
    public void pageItemsArriveWithResolvedPageNames() throws Exception {
        init(config(), AutoTrackMode.DISABLED);
        // The mapping is added after init and still applies. For "/shop/list" the page_key drops
        // the leading slash to "shop/list", and page_name comes from the mapping, not from the
        // "raw" argument.
        PageNameMapper.addMapping("/shop/list", "Shop list");
        sdk.trackPageItemExposure("i1", "goods", "Item 1", "p0", "/shop/list", "raw", "/home", "Home");
        sdk.trackPageItemExposure("i2", "goods", "Item 2", "p0", "/shop/list", "raw", "/home", "Home",
                "trace-1", "rec-1", "info");
        sdk.trackPageItemClick("i1", "goods", "Item 1", "p0", 3, "/shop/list", "raw");
        sdk.trackPageItemClick("i2", "goods", "Item 2", "p0", 4, "/shop/list", "raw", "trace-2", "rec-2", "info");
        // The trace-2 click was tracked last, so waiting for it first means the earlier page item
        // events were flushed too. The long overloads add recommend_trace_id and recommend_id.
        awaitEvent("app_pageitem_click", e -> "trace-2".equals(payload(e).optString("recommend_trace_id")));
        JSONObject exposure = awaitEvent("app_pageitem_exposure", e -> "i1".equals(payload(e).optString("item_id")));
        assertEquals("shop/list", payload(exposure).getString("page_key"));
        assertEquals("Shop list", payload(exposure).getString("page_name"));
        assertEquals("rec-1", payload(awaitEvent("app_pageitem_exposure",
                e -> "i2".equals(payload(e).optString("item_id")))).getString("recommend_id"));
        JSONObject click = awaitEvent("app_pageitem_click", e -> "i1".equals(payload(e).optString("item_id")));
        assertEquals(3, payload(click).getInt("position"));
        assertEquals("Shop list", payload(click).getString("page_name"));
    }

    @Test
    public void adImpressionsAreNotRepeatedOnAPageNorSdkTracesInASession() throws Exception {
        init(config(), AutoTrackMode.DISABLED);
        // All four impressions are for slot1 on /feed, and only ids not yet seen there produce an
        // event. Call one gives an event, call two keeps only ad3, and call three adds nothing
        // new. In call four, ad1 is dropped together with its paired creative c1, leaving "" and
        // c5 for ad4 and ad5, joined as ",c5".
        sdk.track(new AdImpressionEvent("/feed", "Feed", "slot1", "Slot", "ad1,ad2", AdTypeEnum.FEED, "c1"));
        sdk.track(new AdImpressionEvent("/feed", "Feed", "slot1", "Slot", "ad2,ad3", AdTypeEnum.FEED, "c1"));
        sdk.track(new AdImpressionEvent("/feed", "Feed", "slot1", "Slot", "ad1", AdTypeEnum.FEED, "c1"));
        sdk.track(new AdImpressionEvent("/feed", "Feed", "slot1", "Slot", "ad1,ad4,ad5", AdTypeEnum.FEED, "c1,,c5"));
        sdk.track(AdImpressionSdkEvent.withTraceId("trace-9", "r1", "slot1", "ad1", "feed", "300x250"));
        // This repeats trace-9 with only its second argument changed, and it is dropped.
        sdk.track(AdImpressionSdkEvent.withTraceId("trace-9", "r2", "slot1", "ad1", "feed", "300x250"));
        awaitEvent("ad_impression_sdk");
        drain();
        List<JSONObject> impressions = events("ad_impression");
        assertEquals(3, impressions.size());
        assertEquals("ad3", payload(impressions.get(1)).getString("ad_id"));
        assertEquals(",c5", payload(impressions.get(2)).getString("creative_id"));
        assertEquals(1, events("ad_impression_sdk").size());
    }
}
