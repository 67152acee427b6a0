/*
 * Tests of the debugging surface and of shutdown. On a debuggable host they cover the debug steps
 * and info, the debug event log file and encrypted-config validation. The release test enables the
 * debug report log yet gets none of these. Further tests check that the logging switch turns the
 * HTTP log on and off and that a configured read timeout fails a slow upload. The last checks that
 * the tracked-event listener hears exactly the accepted events and that dispose sends an exit
 * summary and stops all tracking.
 */
package com.drarelia.analyticssdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;

import com.drarelia.analyticssdk.config.AutoTrackMode;
import com.drarelia.analyticssdk.config.SdkConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DebugAndDisposeTest extends SdkTestCase {

    @Test
    public void debugStepsInfoValidationAndEventLogFollowTheSdkState() throws Exception {
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // Applied before init, so init reads the debug report setting.
        SdkConfig.builder().enableDebugReportLog(true).apply();
        init(config(), AutoTrackMode.DISABLED);
        sdk.trackEvent("logged_evt", null);
        drain();
        List<Map<String, String>> steps = sdk.getDebugSteps();
        // Seven steps in all. The statuses of the first, fifth, sixth and seventh are compared
        // exactly as the SDK writes them, and the sixth shows 0 once everything is drained.
        assertEquals(7, steps.size());
        assertEquals("✓已配置", steps.get(0).get("status"));
        assertEquals("✓已就绪", steps.get(4).get("status"));
        assertEquals("0条", steps.get(5).get("status"));
        assertEquals("✓成功", steps.get(6).get("status"));
        Map<String, String> info = sdk.getDebugInfo();
        assertEquals("✓已初始化", info.get("inited"));
        assertEquals("0", info.get("queueLength"));

        File log = new File(sdk.getDebugReportEventLogPath());
        // Polls until the file holds one line per received event; a missing or unreadable file
        // counts as not ready yet.
        waitUntil(() -> {
            try {
                return Files.readAllLines(log.toPath()).size() == received.size();
            } catch (Exception e) {
                return false;
            }
        });
        assertTrue(Files.readAllLines(log.toPath()).toString().contains(events("logged_evt").get(0).getString("event_id")));

        // A config that decrypts reports success with a count of 1; input that does not decrypt
        // reports success false.
        Map<String, Object> valid = sdk.validateEncryptedConfig(encrypt(config().toString()));
        assertEquals(true, valid.get("success"));
        assertEquals(1, valid.get("count"));
        assertEquals(false, sdk.validateEncryptedConfig("garbage").get("success"));
    }

    @Test
    public void releaseHostGetsNoQaHooksAndNoEventLog() throws Exception {
        SdkConfig.builder().enableDebugReportLog(true).apply();
        init(config(), AutoTrackMode.DISABLED);
        // Without FLAG_DEBUGGABLE there is no log path, even a valid config fails validation, and
        // the QA trigger returns false.
        assertEquals(null, sdk.getDebugReportEventLogPath());
        assertEquals(false, sdk.validateEncryptedConfig(encrypt(config().toString())).get("success"));
        assertFalse(sdk.debugTriggerSessionSummaryForQa());
    }

    @Test
    public void loggingSwitchesTheHttpLogOnAndOff() throws Exception {
        init(config(), AutoTrackMode.DISABLED);
        // With logging on, the upload done by drain must leave entries under the AnalyticsSdkHttp
        // tag. After logging is switched off and ShadowLog cleared, a new upload must leave none.
        AnalyticsSdk.setLoggingEnabled(true);
        drain();
        assertFalse(ShadowLog.getLogsForTag("AnalyticsSdkHttp").isEmpty());
        AnalyticsSdk.setLoggingEnabled(false);
        ShadowLog.reset();
        sdk.trackEvent("quiet_evt", null);
        awaitEvent("quiet_evt");
        assertTrue(ShadowLog.getLogsForTag("AnalyticsSdkHttp").isEmpty());
    }

    @Test
    public void readTimeoutFromTheConfigurationFailsASlowUpload() throws Exception {
        // A one-second read timeout and a 60-second interval, so only the explicit flush uploads.
        // When it fails, the seventh step reaches its failure status and the two startup events
        // stay queued.
        SdkConfig.builder().readTimeoutSeconds(1).uploadIntervalSeconds(60).apply();
        init(config(), AutoTrackMode.DISABLED);
        answers.add(0);
        sdk.flush();
        waitUntil(() -> "✗失败".equals(sdk.getDebugSteps().get(6).get("status")));
        assertEquals(2, sdk.queueLengthForTest());
    }

    @Test
    public void listenerGetsEachAcceptedEventAndDisposeSendsTheExitSummaryAndStops() throws Exception {
        List<String> heard = new ArrayList<>();
        // The regex keeps only the event_id value of each JSON string, so heard holds type:id
        // pairs comparable with the received events.
        sdk.setOnEventTrackedListener((type, json) -> heard.add(type + ":" + json.replaceAll(".*\"event_id\":\"(\\w+)\".*", "$1")));
        init(config(), AutoTrackMode.DISABLED);
        sdk.trackEvent("heard_evt", Collections.singletonMap("n", 1));
        // A name containing a space is rejected and reaches neither the listener nor the server,
        // so heard must equal the received list exactly, in order.
        sdk.trackEvent("Not Valid", null);
        drain();
        List<String> expected = new ArrayList<>();
        for (JSONObject event : received) expected.add(event.getString("event") + ":" + event.getString("event_id"));
        assertEquals(expected, heard);

        String sid = sdk.getSessionId();
        // dispose runs on its own thread, which is joined before the checks; the exit summary must
        // already be received when the thread ends.
        Thread disposer = new Thread(sdk::dispose);
        disposer.start();
        disposer.join();
        JSONObject summary = events("app_session_summary").get(0);
        assertEquals(sid, summary.getString("sid"));
        assertEquals("app_exit", payload(summary).getString("session_end_reason"));
        int count = received.size();
        // After dispose, track and flush send nothing and notify no listener; the 300 ms sleep
        // gives any late upload time to appear.
        sdk.trackEvent("after_dispose", null);
        sdk.flush();
        sleep(300);
        assertEquals(count, received.size());
        assertTrue(heard.size() == count);
    }
}
