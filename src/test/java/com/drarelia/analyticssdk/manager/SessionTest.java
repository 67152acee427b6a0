/*
 * Unit tests for the session managers, run without the SDK or a collector. A SessionManager
 * subclass on a movable clock checks idle, background and forced endings and what the ending
 * listener sees. The metrics and sensor sampler singletons are reset with a new sid at the start
 * of each check, since their state outlives single tests.
 */
package com.drarelia.analyticssdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private static final long MINUTE = 60_000L;

    /** A session manager on a clock the test moves. */
    static class ClockedSessionManager extends SessionManager {
        long now = 1_000_000L;

        @Override
        protected long currentTimeMillis() {
            return now;
        }
    }

    private final ClockedSessionManager sessions = new ClockedSessionManager();
    /** reason, the sid the listener saw, and the end time it was given, per ending. */
    private final List<String[]> endings = new ArrayList<>();

    private String start() {
        // The listener is added before initialize. It records the reason, the sid it can still
        // read during the ending, and the end time the manager gives for that reason.
        sessions.addSessionEndingListener(reason -> endings.add(new String[]{reason, sessions.getSessionId(),
                String.valueOf(sessions.getSessionEndTimeForReason(reason))}));
        sessions.initialize();
        return sessions.getSessionId();
    }

    @Test
    public void idlePastThirtyMinutesEndsTheSessionAsIdleBeforeANewSid() {
        String first = start();
        // Activity at +10 min. Exactly 30 min later the sid is unchanged, and 1 ms more ends it,
        // so getSessionId itself checks for expiry. The ending is reported as idle with the old
        // sid and the last activity time.
        sessions.now += 10 * MINUTE;
        sessions.recordActivityForEvent(new JSONObject());
        long lastActivity = sessions.now;
        sessions.now += 30 * MINUTE;
        assertEquals(first, sessions.getSessionId());
        sessions.now += 1;
        String second = sessions.getSessionId();
        assertNotEquals(first, second);
        assertEquals(1, endings.size());
        assertEquals("idle", endings.get(0)[0]);
        assertEquals(first, endings.get(0)[1]);
        assertEquals(String.valueOf(lastActivity), endings.get(0)[2]);
    }

    @Test
    public void backgroundPastThirtyMinutesEndsTheSessionOnReturn() {
        String first = start();
        sessions.onAppBackground();
        long wentAway = sessions.now;
        // After 31 min in the background, returning ends the session as idle, with the time the
        // app went away as its end time. A 5-minute absence afterwards ends nothing.
        sessions.now += 31 * MINUTE;
        sessions.onAppForeground();
        assertEquals("idle", endings.get(0)[0]);
        assertEquals(first, endings.get(0)[1]);
        assertEquals(String.valueOf(wentAway), endings.get(0)[2]);
        assertNotEquals(first, sessions.getSessionId());

        sessions.onAppBackground();
        sessions.now += 5 * MINUTE;
        sessions.onAppForeground();
        assertEquals(1, endings.size());
    }

    @Test
    public void endingAndSummaryRules() {
        String first = start();
        JSONObject summary = new JSONObject();
        try {
            summary.put("event", "app_session_summary");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Activity at +29 min, then a forced end at +31 min, which uses the current time as its
        // end time. Afterwards peekSessionId gives "" while getSessionId starts a new sid, and
        // neither a second forced end nor the new sid adds an ending.
        sessions.now += 29 * MINUTE;
        sessions.recordActivityForEvent(summary);
        sessions.now += 2 * MINUTE;
        sessions.endCurrentSession("forced");
        assertEquals("forced", endings.get(0)[0]);
        assertEquals(first, endings.get(0)[1]);
        assertEquals(String.valueOf(sessions.now), endings.get(0)[2]);
        assertEquals("", sessions.peekSessionId());
        sessions.endCurrentSession("forced");
        assertEquals(1, endings.size());
        assertNotEquals(first, sessions.getSessionId());
        assertEquals(1, endings.size());
    }

    private static JSONObject event(String name, String lifecycleKey) throws Exception {
        return new JSONObject().put("event", name)
                .put("payload", new JSONObject().put("lifecycle_event_key", lifecycleKey));
    }

    @Test
    public void metricsCountWhatWasAccepted() throws Exception {
        SessionMetricsManager metrics = SessionMetricsManager.getInstance();
        // Of the 8 accepted events, the counts reach 7 and lastEventName stays video_event, so the
        // app_session_summary event is left out of both. pageCount counts distinct pages: home
        // twice plus detail gives 2. The lifecycle keys give one foreground and one background.
        metrics.reset("s1", 1000L);
        String[][] accepted = {{"sdk_init", ""}, {"app_lifecycle", "foreground"}, {"app_page_view", ""},
                {"page_click", ""}, {"network_state_change", ""}, {"app_lifecycle", "background"},
                {"video_event", ""}, {"app_session_summary", ""}};
        for (String[] a : accepted) metrics.recordAccepted(event(a[0], a[1]));
        metrics.recordPageEntered("home");
        metrics.recordPageEntered("home");
        metrics.recordPageEntered("detail");
        SessionMetricsManager.Snapshot snapshot = metrics.snapshot(5000L);
        assertEquals(1000L, snapshot.startedAt);
        assertEquals(5000L, snapshot.endedAt);
        assertEquals(7, snapshot.eventCount);
        assertEquals(1, snapshot.businessEventCount);
        assertEquals(1, snapshot.foregroundCount);
        assertEquals(1, snapshot.backgroundCount);
        assertEquals(2, snapshot.pageCount);
        assertEquals(1, snapshot.pageViewCount);
        assertEquals(1, snapshot.pageClickCount);
        assertEquals(1, snapshot.networkChangeCount);
        assertEquals("video_event", snapshot.lastEventName);

        metrics.reset("s2", 6000L);
        metrics.recordAccepted(event("video_event", ""));
        metrics.recordAccepted(event("sdk_init", ""));
        // The same two events in opposite order give different hashes, so the hash follows the
        // order. After reset, pageCount is 0 again.
        String otherOrder = metrics.snapshot(7000L).behaviorSequenceHash;
        metrics.reset("s3", 6000L);
        metrics.recordAccepted(event("sdk_init", ""));
        metrics.recordAccepted(event("video_event", ""));
        String hash = metrics.snapshot(7000L).behaviorSequenceHash;
        assertEquals(64, hash.length());
        assertNotEquals(otherOrder, hash);
        assertEquals(0, metrics.snapshot(7000L).pageCount);
    }

    @Test
    public void motionSensorReadingsShowInTheSensorSnapshot() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadow = shadowOf(manager);
        // Both sensors are added to the shadow before initialize, and with no reading yet, no
        // sensor counts as active.
        shadow.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadow.addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        SessionSensorSampler sampler = SessionSensorSampler.getInstance();
        sampler.initialize(context);
        sampler.reset("s1");
        SessionSensorSampler.Snapshot quiet = sampler.snapshot(100);
        assertEquals(0, quiet.sensorCountActive);

        SensorEvent reading = SensorEventBuilder.newBuilder(
                manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[]{9.81f, 0f, 0f}).build();
        // One accelerometer reading followed by an accepted event makes one sensor active and
        // changes the signature. The snapshot argument also feeds the signature, since 100 and 101
        // give different ones.
        shadow.sendSensorEventToListeners(reading);
        sampler.recordAcceptedEvent(new JSONObject());
        SessionSensorSampler.Snapshot moved = sampler.snapshot(100);
        assertEquals(1, moved.sensorCountActive);
        assertNotEquals(quiet.sensorSignature, moved.sensorSignature);
        assertNotEquals(moved.sensorSignature, sampler.snapshot(101).sensorSignature);

        // Reset clears the active count, and dispose unregisters every listener the sampler had
        // added.
        sampler.reset("s2");
        assertEquals(0, sampler.snapshot(100).sensorCountActive);
        sampler.dispose();
        assertEquals(0, shadow.getListeners().size());
    }
}
