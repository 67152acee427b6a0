/*
 * Robolectric tests of the event models and device fields. Two events with identical content built
 * at the same timestamp get the same event_id, and different content gives a different one. Client
 * identifier candidates are resolved in order. The device id is a 32-character hash of a stable
 * raw identifier. The sdk_init payload follows the device's locale, screen and orientation. Each
 * test first configures AnalyticsUtils for app1, so built events carry that app_id.
 */
package com.drarelia.analyticssdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import com.drarelia.analyticssdk.entity.BaseEvent;
import com.drarelia.analyticssdk.entity.GenericEvent;
import com.drarelia.analyticssdk.entity.SdkInitEvent;
import com.drarelia.analyticssdk.manager.SdkInitPayloadBuilder;
import com.drarelia.analyticssdk.utils.AnalyticsUtils;
import com.drarelia.analyticssdk.utils.ClientIdentifierResolver;
import com.drarelia.analyticssdk.utils.OaidDeviceIdentifier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * The qualifiers fix the locale at fr-FR and the screen at 360x640 dp in xhdpi. At xhdpi's 2x
 * density that is 720x1280 px, 320 dpi and a pixel ratio of 200, the values
 * environmentFieldsFollowTheDevice expects.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR-w360dp-h640dp-xhdpi")
public class EventModelTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void configure() {
        // Runs before each test so the common fields hold app1 and the OAID-derived device id. The
        // sdk_init check reads app_id from here, and the device id test reads device_id back from
        // these fields.
        AnalyticsUtils.configure(context, "app1", "ch", "u1", "Android",
                OaidDeviceIdentifier.getDeviceId(context), "brand", "model");
    }

    /** Two events built within the same client_ts second. */
    private static JSONObject[] pair(Supplier<BaseEvent> first, Supplier<BaseEvent> second) throws Exception {
        // Rebuilds both events until their client_ts values match, because the equal-id assertions
        // only hold within one timestamp. A pair that straddles a boundary is thrown away. The
        // loop has no limit.
        while (true) {
            JSONObject a = first.get().toJson();
            JSONObject b = second.get().toJson();
            if (a.getLong("client_ts") == b.getLong("client_ts")) return new JSONObject[]{a, b};
        }
    }

    /**
     * The map is insertion-ordered; only item varies, so item alone decides whether two payloads
     * are equal. The fixed nested map checks that a map value is written as a nested JSON object.
     */
    private static Map<String, Object> map(Object value) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("item", value);
        m.put("nested", Collections.singletonMap("k", 1));
        return m;
    }

    @Test
    public void sameContentGivesSameEventIdAndOtherContentAnother() throws Exception {
        JSONObject[] same = pair(() -> new GenericEvent("custom_evt", map("a")), () -> new GenericEvent("custom_evt", map("a")));
        assertEquals(same[0].getString("event_id"), same[1].getString("event_id"));
        assertEquals("a", same[0].getJSONObject("payload").getString("item"));
        assertEquals(1, same[0].getJSONObject("payload").getJSONObject("nested").getInt("k"));

        // Changing only item from a to b must change the event_id, so the id depends on payload
        // content and not just on event name and timestamp.
        JSONObject[] other = pair(() -> new GenericEvent("custom_evt", map("a")), () -> new GenericEvent("custom_evt", map("b")));
        assertNotEquals(other[0].getString("event_id"), other[1].getString("event_id"));

        // Two sdk_init events built from the same device payload also share an id, and they carry
        // app_id from the configure call.
        JSONObject[] init = pair(() -> new SdkInitEvent(SdkInitPayloadBuilder.build(context, false)),
                () -> new SdkInitEvent(SdkInitPayloadBuilder.build(context, false)));
        assertEquals(init[0].getString("event_id"), init[1].getString("event_id"));
        assertEquals("sdk_init", init[0].getString("event"));
        assertEquals("app1", init[0].getString("app_id"));
    }

    @Test
    public void resolverTakesFirstValidCandidateInOrder() {
        // Candidates are tried left to right. The throwing one, null, the blank string and the
        // all-zero UUID are each passed over, and " abc " is trimmed to abc, so def is never
        // consulted.
        ClientIdentifierResolver.Candidate throwing = () -> { throw new IllegalStateException(); };
        assertEquals("abc", ClientIdentifierResolver.resolve(throwing, () -> null, () -> "  ",
                () -> "00000000-0000-0000-0000-000000000000", () -> " abc ", () -> "def"));
        // When no candidate qualifies the result is the empty string; here both "0" and "unknown"
        // are rejected.
        assertEquals("", ClientIdentifierResolver.resolve(() -> "0", () -> "unknown"));
        // isValid rejects 000:000 yet accepts a0, so a zero in a value does not by itself make it
        // invalid.
        assertFalse(ClientIdentifierResolver.isValid("000:000"));
        assertTrue(ClientIdentifierResolver.isValid("a0"));
    }

    @Test
    public void deviceIdIsTheHashOfAStableIdentifier() {
        // The id must have 32 characters and be identical across calls. It must equal
        // hashIdentifier applied to resolveClientIdRaw, and it must be the same value configure
        // stored in the common device fields.
        String id = OaidDeviceIdentifier.getDeviceId(context);
        assertEquals(32, id.length());
        assertEquals(id, OaidDeviceIdentifier.getDeviceId(context));
        assertEquals(OaidDeviceIdentifier.hashIdentifier(OaidDeviceIdentifier.resolveClientIdRaw(context)), id);
        assertEquals(id, AnalyticsUtils.getDeviceCommonFields().get("device_id"));
    }

    @Test
    public void environmentFieldsFollowTheDevice() {
        // Under the class qualifiers the payload gives pixel sizes rather than dp, 320 dpi, a
        // ratio of 200 (density 2.0 times 100) and portrait.
        Map<String, Object> payload = SdkInitPayloadBuilder.build(context, false);
        assertEquals("fr-FR", payload.get("language"));
        assertEquals(720, payload.get("screen_width"));
        assertEquals(1280, payload.get("screen_height"));
        assertEquals(320, payload.get("screen_dpi"));
        assertEquals(200, payload.get("device_pixel_ratio"));
        assertEquals("portrait", payload.get("orientation"));

        // setQualifiers changes the running configuration. The second build must show the new
        // locale and landscape, with width now larger than height, so build reads the device state
        // fresh each time.
        RuntimeEnvironment.setQualifiers("en-rUS-land");
        payload = SdkInitPayloadBuilder.build(context, false);
        assertEquals("en-US", payload.get("language"));
        assertEquals("landscape", payload.get("orientation"));
        assertTrue((Integer) payload.get("screen_width") > (Integer) payload.get("screen_height"));
    }
}
