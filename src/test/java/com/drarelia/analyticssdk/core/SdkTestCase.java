/*
 * Base class for the SDK's end-to-end Robolectric tests. Each test gets a MockWebServer collector
 * whose dispatcher records every batch POST and, when the answer is 200, splits the JSON array
 * body into single events in received. Setup builds the collector, then newProcess clears the SDK
 * singleton and the static managers so each test starts on a fresh instance. Teardown disposes it
 * and resets the SdkConfig statics. Tests call init or initRaw, which block until the SDK logs
 * that init is done, then use awaitEvent or drain, which flush and idle the main looper until the
 * collector has what they need.
 */
package com.drarelia.analyticssdk.core;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.drarelia.analyticssdk.config.AutoTrackMode;
import com.drarelia.analyticssdk.config.SdkConfig;
import com.drarelia.analyticssdk.manager.EventTypeConfigManager;
import com.drarelia.analyticssdk.manager.PageNameMapper;
import com.drarelia.analyticssdk.utils.AesGcmUtil;
import com.drarelia.analyticssdk.utils.AnalyticsUtils;
import com.drarelia.analyticssdk.utils.SdkLog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Runs AnalyticsSdk as an app does, against a MockWebServer collector: each test starts as a new
 * process (a new SDK instance), and the collector keeps every event of each batch it answered 200.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {
    protected Application app;
    protected AnalyticsSdk sdk;
    protected MockWebServer server;
    /** Events of the batches answered 200, in arrival order. */
    protected final List<JSONObject> received = new CopyOnWriteArrayList<>();
    /** Every batch POST, whatever the answer, and its body. */
    protected final List<RecordedRequest> posts = new CopyOnWriteArrayList<>();
    /**
     * Kept as text, in the same order as posts, because the dispatcher reads the request's body
     * buffer with readUtf8.
     */
    protected final List<String> bodies = new CopyOnWriteArrayList<>();
    /** Answers for the next POSTs (0: a 200 that comes 2 s late); 200 once it is empty. */
    protected final Queue<Integer> answers = new ConcurrentLinkedQueue<>();

    @Before
    public void startCollector() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = collector(received);
        // initRaw detects the end of init through a message under the AnalyticsSdk log tag, so SDK
        // logging is switched on before any instance exists.
        SdkLog.setEnabled(true);
        newProcess();
    }

    /**
     * SdkConfig fields are static and would carry a test's changes into later tests in the same
     * JVM, so each one a test may set is put back to a fixed value here.
     */
    @After
    public void stop() throws Exception {
        sdk.dispose();
        server.shutdown();
        SdkConfig.AUTO_UPLOAD_THRESHOLD = 10;
        SdkConfig.MAX_BATCH_SIZE = 500;
        SdkConfig.UPLOAD_INTERVAL_SECONDS = 5L;
        SdkConfig.BASE_RETRY_DELAY_SECONDS = 2L;
        SdkConfig.CLICK_THROTTLE_DURATION_MS = 300L;
        SdkConfig.ENABLE_DEBUG_REPORT_LOG = false;
        SdkConfig.READ_TIMEOUT_SECONDS = 30L;
    }

    /**
     * A test can build a second collector with its own sink list to keep its events apart, while
     * posts, bodies and answers stay shared between collectors.
     */
    protected MockWebServer collector(List<JSONObject> sink) throws Exception {
        MockWebServer collector = new MockWebServer();
        collector.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // HEAD requests get a 200 and are not recorded, so posts and bodies hold only the
                // other requests.
                if ("HEAD".equals(request.getMethod())) return new MockResponse().setResponseCode(200);
                String body = request.getBody().readUtf8();
                bodies.add(body);
                posts.add(request);
                // Each POST takes one queued answer. With 500 then 200 queued, the first POST gets
                // a 500 and its events are not kept, and the second gets a 200. Once the queue is
                // empty, every POST gets 200.
                Integer code = answers.poll();
                int answer = code == null ? 200 : code;
                // The late 200 returns before the sink loop, so its events never appear in the
                // sink even though the client gets a success code.
                if (answer == 0) {
                    return new MockResponse().setResponseCode(200).setHeadersDelay(2, java.util.concurrent.TimeUnit.SECONDS);
                }
                if (answer == 200) {
                    try {
                        JSONArray batch = new JSONArray(body);
                        for (int i = 0; i < batch.length(); i++) sink.add(batch.getJSONObject(i));
                    } catch (Exception e) {
                        return new MockResponse().setResponseCode(400);
                    }
                }
                // Codes other than 200 reach here without touching the sink, so a rejected batch
                // leaves no events behind.
                return new MockResponse().setResponseCode(answer).setBody("{}");
            }
        });
        collector.start();
        return collector;
    }

    /** Disposes the running SDK and starts a fresh instance, as a restarted app would. */
    protected void newProcess() throws Exception {
        // The old instance is disposed before its reference is cleared. The manager resets then
        // clear state held outside the instance, so getInstance builds a new object on clean
        // statics.
        if (sdk != null) sdk.dispose();
        Field instance = AnalyticsSdk.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
        EventTypeConfigManager.getInstance().reset();
        AnalyticsUtils.reset();
        PageNameMapper.clearCustom();
        sdk = AnalyticsSdk.getInstance();
    }

    /**
     * url("/") ends in a slash, and one character is cut, so a URL ending "…:PORT/" becomes
     * "…:PORT".
     */
    protected String domain(MockWebServer collector) {
        String url = collector.url("/").toString();
        return url.substring(0, url.length() - 1);
    }

    /** A config naming the collector as the only report domain. */
    protected JSONObject config() throws Exception {
        return new JSONObject().put("domainList", new JSONArray().put(domain(server)));
    }

    /** Encrypts as the config service does: Base64 of IV, AES-GCM ciphertext and tag, with the SDK's key. */
    protected static String encrypt(String plain) throws Exception {
        // The key is read by reflection from the SDK's private static field and Base64-decoded. A
        // fresh 12-byte random IV per call makes the same plain text encrypt differently each
        // time. GCM's doFinal appends the 128-bit tag to the ciphertext, so the output is 12 IV
        // bytes followed by the ciphertext and a 16-byte tag.
        Field keyField = AesGcmUtil.class.getDeclaredField("DECRYPTION_KEY");
        keyField.setAccessible(true);
        byte[] key = Base64.getDecoder().decode((String) keyField.get(null));
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(sealed, 0, out, iv.length, sealed.length);
        return Base64.getEncoder().encodeToString(out);
    }

    protected void init(JSONObject config, AutoTrackMode mode) throws Exception {
        // The config is sent as encrypted JSON text, the same path a real config string takes.
        initRaw(encrypt(config.toString()), mode);
    }

    /** Inits as an app does and waits until the init chain has registered its observers. */
    protected void initRaw(String encryptedConfig, AutoTrackMode mode) {
        // Clearing earlier logs keeps a completion message from a previous init, for example
        // before newProcess, from ending this wait at once. The app id "app1", channel "ch1" and
        // uid "u1" are what the common-field assertions expect.
        ShadowLog.reset();
        sdk.init(app, "app1", encryptedConfig, "ch1", "u1", null, mode);
        waitUntil(() -> ShadowLog.getLogsForTag("AnalyticsSdk").stream()
                .anyMatch(log -> log.msg.startsWith("初始化完成")));
    }

    /**
     * The condition is checked first, then the main looper runs its due tasks and the thread
     * sleeps 20 ms. This repeats for up to 15 s, after which fail throws an AssertionError.
     */
    protected void waitUntil(java.util.function.BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out");
            idleMain();
            sleep(20);
        }
    }

    protected static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so callers can still see the interrupt.
            Thread.currentThread().interrupt();
        }
    }

    protected List<JSONObject> events(String name) {
        return events(received, name);
    }

    protected static List<JSONObject> events(List<JSONObject> from, String name) {
        List<JSONObject> out = new ArrayList<>();
        // optString gives "" for an event without a name, so such events match only the name "".
        for (JSONObject event : from) if (name.equals(event.optString("event"))) out.add(event);
        return out;
    }

    /** Flushes until an event of that name that matches has reached the collector. */
    protected JSONObject awaitEvent(String name, Predicate<JSONObject> match) {
        // A one-element array holds the result because the lambda cannot assign a local. Each
        // failed check calls flush, so events still queued get sent before the next round. The
        // first match in arrival order is returned.
        JSONObject[] found = new JSONObject[1];
        waitUntil(() -> {
            for (JSONObject event : events(name)) {
                if (match.test(event)) {
                    found[0] = event;
                    return true;
                }
            }
            sdk.flush();
            return false;
        });
        return found[0];
    }

    protected JSONObject awaitEvent(String name) {
        return awaitEvent(name, event -> true);
    }

    /** Flushes and waits until the queue is empty, so that everything tracked so far was answered 200. */
    protected void drain() {
        // Without a flush each round, queued events would wait for the upload interval or
        // threshold and the wait could time out.
        waitUntil(() -> {
            sdk.flush();
            return sdk.queueLengthForTest() == 0;
        });
    }

    protected static JSONObject payload(JSONObject event) {
        // Returns null when the event has no payload object.
        return event.optJSONObject("payload");
    }
}
