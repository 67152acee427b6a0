/*
 * Tests of initialisation and the upload pipeline against mock servers. They cover the report
 * path, choosing a reachable domain, falling back to cached config, and uploads triggered by
 * threshold and by interval. They also cover the batch size limit, retry with backoff, recovery of
 * unsent events, config refresh and event signing. Tests that call newProcess initialise again
 * afterwards and expect what the first run stored to carry over.
 */
package com.drarelia.analyticssdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drarelia.analyticssdk.config.AutoTrackMode;
import com.drarelia.analyticssdk.config.SdkConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Collections;
import java.util.List;

import okhttp3.mockwebserver.MockWebServer;

public class InitAndUploadTest extends SdkTestCase {

    @Test
    public void initReportsSdkInitAndColdStartToTheConfiguredDomain() throws Exception {
        sdk.init(app, "app1", encrypt(config().toString()));
        JSONObject init = awaitEvent("sdk_init");
        assertEquals("app1", init.getString("app_id"));
        awaitEvent("app_lifecycle", e -> "cold_start".equals(payload(e).optString("lifecycle_event_key")));
        // The first POST goes to the batch report path with the app id as a query parameter.
        assertEquals("/api/eventTracking/batchReport.json?appId=app1", posts.get(0).getPath());
    }

    @Test
    public void twoDomainsTheProbePicksTheOneThatAnswers() throws Exception {
        // A server started and then shut down leaves an address that refuses connections. It is
        // listed first, so the probe must pass over it and use the live server.
        MockWebServer down = new MockWebServer();
        down.start();
        down.shutdown();
        JSONObject config = new JSONObject().put("domainList",
                new JSONArray().put(domain(down)).put(domain(server)));
        init(config, AutoTrackMode.DISABLED);
        awaitEvent("sdk_init");
    }

    @Test
    public void configThatFailsToDecryptFallsBackToCachedDomainsAndWhitelist() throws Exception {
        // The first run stores a whitelist. After the restart the config cannot be decrypted, yet
        // the stored list still lets allowed_evt through and drops blocked_evt.
        init(config().put("eventList", new JSONArray().put("sdk_init").put("app_lifecycle").put("allowed_evt")),
                AutoTrackMode.DISABLED);
        drain();
        newProcess();
        initRaw("not-an-encrypted-config", AutoTrackMode.DISABLED);
        sdk.trackEvent("blocked_evt", Collections.singletonMap("a", 1));
        sdk.trackEvent("allowed_evt", Collections.singletonMap("a", 1));
        awaitEvent("allowed_evt");
        drain();
        assertTrue(events("blocked_evt").isEmpty());
    }

    @Test
    public void uploadsAtTheThresholdAndOnTheInterval() throws Exception {
        // With a threshold of 3 the two startup events wait in the queue, and the third event
        // triggers the upload rather than the 60-second interval.
        SdkConfig.builder().autoUploadThreshold(3).uploadIntervalSeconds(60).apply();
        init(config(), AutoTrackMode.DISABLED);
        waitUntil(() -> sdk.queueLengthForTest() == 2); // sdk_init and the cold start wait
        sdk.trackEvent("third_evt", null);
        waitUntil(() -> !events("third_evt").isEmpty());

        // Reversed settings: 100 events are never reached here, so timed_evt can only be sent by
        // the one-second interval.
        SdkConfig.builder().autoUploadThreshold(100).uploadIntervalSeconds(1).apply();
        newProcess();
        init(config(), AutoTrackMode.DISABLED);
        sdk.trackEvent("timed_evt", null);
        waitUntil(() -> !events("timed_evt").isEmpty());
    }

    @Test
    public void batchesKeepToTheConfiguredSize() throws Exception {
        SdkConfig.builder().maxBatchSize(2).apply();
        init(config(), AutoTrackMode.DISABLED);
        for (int i = 0; i < 5; i++) sdk.trackEvent("batch_evt_" + i, null);
        drain();
        // Every request body is a JSON array of at most two events, and all five events still
        // arrive across the batches.
        for (String body : bodies) assertTrue(new JSONArray(body).length() <= 2);
        assertEquals(5, received.stream().filter(e -> e.optString("event").startsWith("batch_evt_")).count());
    }

    @Test
    public void failedUploadKeepsTheEventsAndRetriesWithBackoffUntilA200() throws Exception {
        SdkConfig.builder().baseRetryDelaySeconds(1).uploadIntervalSeconds(60).apply();
        init(config(), AutoTrackMode.DISABLED);
        drain();
        // Two 500 answers are queued, so the flush and the first retry fail before a later attempt
        // succeeds.
        answers.add(500);
        answers.add(500);
        int before = posts.size();
        sdk.trackEvent("retry_evt", null);
        sdk.flush();
        waitUntil(() -> posts.size() == before + 1);
        assertEquals(1, sdk.queueLengthForTest());
        long failedAt = System.currentTimeMillis();
        waitUntil(() -> !events("retry_evt").isEmpty());
        // 2 s after the first failure, then 4 s after the second
        assertTrue(System.currentTimeMillis() - failedAt >= 5000);
        assertEquals(before + 3, posts.size());
        waitUntil(() -> sdk.queueLengthForTest() == 0);
    }

    @Test
    public void unsentEventsAreRecoveredFromTheCacheAndAcknowledgedOnesAreNotResent() throws Exception {
        SdkConfig.builder().uploadIntervalSeconds(60).apply();
        init(config(), AutoTrackMode.DISABLED);
        sdk.trackEvent("acked_evt", null);
        drain();
        // Twenty 500 answers keep unsent_evt failing. The wait ends once some have been used, so
        // the event has been tried and is still pending when the process is replaced.
        for (int i = 0; i < 20; i++) answers.add(500);
        sdk.trackEvent("unsent_evt", null);
        sdk.flush();
        waitUntil(() -> !answers.isEmpty() && answers.size() < 20);
        newProcess();
        // Leftover failure answers are dropped before the second run.
        answers.clear();
        init(config(), AutoTrackMode.DISABLED);
        // Waits for the stored queue to load before drain, so the recovered event is included.
        // acked_evt must arrive exactly once, so events that were acknowledged are not kept for
        // resending.
        waitUntil(sdk::isCacheLoadedForTest);
        drain();
        assertEquals(1, events("unsent_evt").size());
        assertEquals(1, events("acked_evt").size());
    }

    @Test
    public void refreshedConfigAppliesItsDomainsAndWhitelistToLaterEvents() throws Exception {
        init(config().put("eventList", new JSONArray().put("sdk_init").put("app_lifecycle").put("old_evt")),
                AutoTrackMode.DISABLED);
        List<JSONObject> second = new java.util.concurrent.CopyOnWriteArrayList<>();
        MockWebServer other = collector(second);
        // The refresh replaces both the domain list and the whitelist. Waiting until old_evt is
        // disabled ensures the refresh is applied before the events are tracked.
        sdk.refreshConfig(encrypt(new JSONObject()
                .put("domainList", new JSONArray().put(domain(other)))
                .put("eventList", new JSONArray().put("new_evt")).toString()));
        waitUntil(() -> !EventTypeConfigManagerAccess.enabled("old_evt"));
        sdk.trackEvent("old_evt", null);
        sdk.trackEvent("new_evt", null);
        // Flushes on every poll until new_evt reaches the second server; old_evt, no longer
        // whitelisted, must never appear there.
        waitUntil(() -> {
            sdk.flush();
            return !events(second, "new_evt").isEmpty();
        });
        assertTrue(events(second, "old_evt").isEmpty());
        other.shutdown();
    }

    @Test
    public void signKeyInTheConfigSignsEachEvent() throws Exception {
        // A key inside an eventSignature object signs every event with a 64-character lowercase
        // hex digest, under version 2.0.0 when no version is given.
        init(config().put("eventSignature", new JSONObject().put("key", "secret-1")), AutoTrackMode.DISABLED);
        JSONObject event = awaitEvent("sdk_init");
        assertTrue(event.getString("event_sig").matches("[a-f0-9]{64}"));
        assertEquals("2.0.0", event.getString("event_sig_version"));

        newProcess();
        // The flat signKey and signVersion fields work too, and 3.1 is reported as given.
        init(config().put("signKey", "secret-2").put("signVersion", "3.1"), AutoTrackMode.DISABLED);
        sdk.trackEvent("signed_evt", null);
        JSONObject signed = awaitEvent("signed_evt");
        assertEquals("3.1", signed.getString("event_sig_version"));
        // The signed text is event, event_id, app_id, client_ts and device_fingerprint joined by
        // |. The expected signature is its HMAC-SHA256 under the same key, written as lowercase
        // hex.
        String signedText = signed.getString("event") + "|" + signed.getString("event_id") + "|"
                + signed.getString("app_id") + "|" + signed.get("client_ts") + "|" + signed.getString("device_fingerprint");
        javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
        mac.init(new javax.crypto.spec.SecretKeySpec("secret-2".getBytes("UTF-8"), "HmacSHA256"));
        StringBuilder expected = new StringBuilder();
        for (byte b : mac.doFinal(signedText.getBytes("UTF-8"))) expected.append(String.format("%02x", b));
        assertEquals(expected.toString(), signed.getString("event_sig"));
    }
}
