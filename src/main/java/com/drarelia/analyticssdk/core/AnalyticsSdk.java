/*
 * Collects analytics events, filters and deduplicates them, keeps them in a bounded in-memory
 * queue mirrored to an append-only cache file, and uploads them in JSON batches over HTTP. A
 * caller runs init once: it resets threads and observers, fills in the device and session fields,
 * then decrypts the config on a worker thread to get the report domains, the event whitelist and
 * the signing key. After that it reloads cached events, starts the periodic upload, reports
 * sdk_init and registers the lifecycle observers. Each tracked event passes through
 * applyEventFilters and then enqueueAndNotify. Uploading reads events from the queue without
 * removing them; they leave the queue and the cache only after an HTTP 200 has been recorded in
 * the tombstone file. The cacheLock guards every cache, tombstone, in-flight and debug file, as
 * well as the set of acknowledged ids.
 */
package com.drarelia.analyticssdk.core;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.drarelia.analyticssdk.config.AutoTrackMode;
import com.drarelia.analyticssdk.config.SdkConfig;
import com.drarelia.analyticssdk.entity.AdImpressionEvent;
import com.drarelia.analyticssdk.entity.AppLifecycleEvent;
import com.drarelia.analyticssdk.entity.AppPageItemClickEvent;
import com.drarelia.analyticssdk.entity.AppPageItemExposureEvent;
import com.drarelia.analyticssdk.entity.AppPageViewEvent;
import com.drarelia.analyticssdk.entity.AppSessionSummaryEvent;
import com.drarelia.analyticssdk.entity.BaseEvent;
import com.drarelia.analyticssdk.entity.GenericEvent;
import com.drarelia.analyticssdk.entity.NavigationEvent;
import com.drarelia.analyticssdk.entity.SdkInitEvent;
import com.drarelia.analyticssdk.manager.AdImpressionManager;
import com.drarelia.analyticssdk.manager.DomainManager;
import com.drarelia.analyticssdk.manager.EventTypeConfigManager;
import com.drarelia.analyticssdk.manager.PageNameMapper;
import com.drarelia.analyticssdk.manager.PageStayManager;
import com.drarelia.analyticssdk.manager.SdkInitPayloadBuilder;
import com.drarelia.analyticssdk.manager.SessionBehaviorManager;
import com.drarelia.analyticssdk.manager.SessionManager;
import com.drarelia.analyticssdk.manager.SessionMetricsManager;
import com.drarelia.analyticssdk.manager.SessionSensorSampler;
import com.drarelia.analyticssdk.manager.UserManager;
import com.drarelia.analyticssdk.observer.ActivityLifecycleObserver;
import com.drarelia.analyticssdk.observer.AppLifecycleTracker;
import com.drarelia.analyticssdk.observer.FragmentTracker;
import com.drarelia.analyticssdk.observer.GlobalClickTracker;
import com.drarelia.analyticssdk.observer.NetworkStateMonitor;
import com.drarelia.analyticssdk.utils.AesGcmUtil;
import com.drarelia.analyticssdk.utils.AnalyticsUtils;
import com.drarelia.analyticssdk.utils.DeviceFingerprintUtil;
import com.drarelia.analyticssdk.utils.EventSignatureUtil;
import com.drarelia.analyticssdk.utils.EventValidator;
import com.drarelia.analyticssdk.utils.NetworkTypeUtil;
import com.drarelia.analyticssdk.utils.OaidDeviceIdentifier;
import com.drarelia.analyticssdk.utils.SdkLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsSdk {
    private static final String TAG = "AnalyticsSdk";

    /**
     * Upload endpoint set by the DomainManager callback after it checks the configured or cached
     * domains; while it is null, uploadBatch and sendBatch send nothing and events stay queued.
     */
    @Nullable
    private volatile String reportUrl;
    /**
     * Domain list taken from the last config or domain cache, held as an unmodifiable copy; the
     * debug steps use it only to tell whether a config was supplied.
     */
    @NonNull
    private volatile List<String> configuredReportDomains = Collections.emptyList();
    /**
     * Result of the last HTTP attempt, written by recordUploadResult; it stays null until the
     * first attempt, which the debug step shows as "未尝试".
     */
    private volatile Long lastUploadTimeMs;
    private volatile Boolean lastUploadSucceeded;
    @Nullable private volatile String lastUploadError;

    // 单例实例（volatile + 双重校验锁）
    private static volatile AnalyticsSdk INSTANCE = null;

    /**
     * App id given to init; loadDomainFromCache and applyEncryptedConfig pass it to
     * DomainManager.initWithDomains.
     */
    @Nullable private String appId;

    // 事件队列线程安全 + 容量限制
    // 使用 LinkedBlockingQueue 以保证多生产/消费的高并发安全，配合 SdkConfig.MAX_QUEUE_SIZE 限制容量
    private final LinkedBlockingQueue<JSONObject> eventQueue = new LinkedBlockingQueue<>(SdkConfig.MAX_QUEUE_SIZE);
    // 软幂等：最近 event_id 与写入时间（避免 ID 重复/时间戳精度导致的过度丢弃）
    private final Map<String, Long> recentEventIds = new ConcurrentHashMap<>();
    // SDK 广告曝光 trace_id 保持 session 内幂等，避免同一广告重复上报。
    private final LinkedHashSet<String> sdkImpressionTraceIds = new LinkedHashSet<>();
    /**
     * Guards sdkImpressionTraceIds; the new-session listener clears that set under this lock while
     * tracking threads add to it.
     */
    private final Object sdkImpressionLock = new Object();
    /**
     * Ids whose upload was confirmed, kept in insertion order so the oldest can be evicted first;
     * callers hold cacheLock, and the set stops late async cache writes from appending an event
     * that was already acknowledged.
     */
    private final LinkedHashSet<String> acknowledgedCacheEventIds = new LinkedHashSet<>();
    /**
     * Upper bound for acknowledgedCacheEventIds; when a new id pushes the size past 10000,
     * rememberAcknowledgedCacheIdsLocked evicts the oldest entries.
     */
    private static final int ACKNOWLEDGED_CACHE_ID_CAPACITY = 10000;
    /**
     * An event_id seen again within this many milliseconds of its last claim is dropped; once the
     * window has passed, the id may be claimed again.
     */
    private static final long DEDUP_WINDOW_MS = SdkConfig.EVENT_ID_DEDUP_WINDOW_MS; // 去重时间窗口：1100ms
    /**
     * Stale dedup entries are swept only when the map has grown past this many entries, so most
     * claims skip the scan over the whole map.
     */
    private static final int DEDUP_CLEANUP_THRESHOLD = 1000; // 清理阈值：超过1000条记录时清理

    // 持久化缓存相关
    @Nullable private Context context;
    /**
     * Cache files are null until initPersistence runs, or after it fails; every persistence method
     * then returns early, so events live only in memory.
     */
    @Nullable private volatile File cacheFile; // volatile：跨线程可见
    @Nullable private volatile File inFlightFile;
    @Nullable private volatile File tombstoneFile;
    @Nullable private volatile File debugReportEventFile;
    /**
     * One lock for all file state: cache lines, tombstones, in-flight marks, the debug log and the
     * acknowledged-id set.
     */
    private final ReentrantLock cacheLock = new ReentrantLock(); // 缓存文件锁

    // 上报控制
    private final ReentrantLock uploadLock = new ReentrantLock();
    /**
     * Set under uploadLock and cleared by the worker when it finishes, so at most one batch upload
     * is in progress at a time.
     */
    private volatile boolean isUploading = false;
    /**
     * Retry exponent, raised by one on each failed upload up to SdkConfig.MAX_BACKOFF_LEVEL and
     * set back to zero by an HTTP 200.
     */
    private volatile int backoffLevel = 0; // 指数退避等级（0..MAX）
    /**
     * Becomes true once cache recovery has finished or was skipped; resetExecutors clears it on
     * every init.
     */
    private volatile boolean cacheLoaded = false; // 标记缓存数据是否已加载
    // 自动上报与重试任务
    private volatile ScheduledFuture<?> uploadTask; // volatile：cancel/赋值跨线程可见
    /**
     * The single pending backoff retry; handleUploadFailure cancels any previous one before it
     * schedules the next.
     */
    private volatile ScheduledFuture<?> retryTask; // volatile：cancel/赋值跨线程可见
    /**
     * Package-private hook that runs at the start of every uploadBatch call, before the
     * empty-queue check.
     */
    @Nullable volatile Runnable uploadBatchHook;

    // 观察者引用 (防止重复初始化)
    @Nullable
    private ActivityLifecycleObserver activityLifecycleObserver;
    /**
     * Created only in FULL auto-track mode; kept so that a later init or dispose can unregister
     * it.
     */
    @Nullable
    private GlobalClickTracker globalClickTracker;
    /**
     * Registered in every mode, including DISABLED, so app lifecycle is always observed once init
     * has finished.
     */
    @Nullable private AppLifecycleTracker appLifecycleTracker;

    // ==================== 测试辅助方法 ====================

    void clearQueueForTest() {
        // Clears the queue, the dedup map and the acknowledged ids; the acknowledged set is
        // cleared under cacheLock because the file code reads it under that lock.
        eventQueue.clear();
        recentEventIds.clear();
        cacheLock.lock();
        try {
            acknowledgedCacheEventIds.clear();
        } finally {
            cacheLock.unlock();
        }
    }

    /**
     * Puts a dedup timestamp in place directly, so a test can place an id inside or outside the
     * 1100 ms window.
     */
    void seedDedupEntryForTest(@NonNull String eventId, long timestampMs) {
        recentEventIds.put(eventId, timestampMs);
    }

    /**
     * Returns -1 when the id has no dedup entry, since a real timestamp is never negative.
     */
    long getDedupTimestampForTest(@NonNull String eventId) {
        Long timestamp = recentEventIds.get(eventId);
        return timestamp == null ? -1L : timestamp;
    }

    /**
     * Lets tests wait for the async cache recovery started by loadCachedEvents.
     */
    boolean isCacheLoadedForTest() {
        return cacheLoaded;
    }

    /**
     * Replaces only the cache file; the tombstone and in-flight files keep whatever
     * initPersistence set.
     */
    void setCacheFileForTest(@Nullable File file) {
        cacheFile = file;
    }

    /**
     * Uses the same file names as initPersistence, and sets cacheLoaded so tests need not wait on
     * recovery.
     */
    void setPersistenceDirectoryForTest(@NonNull File directory) {
        cacheFile = new File(directory, SdkConfig.CACHE_FILE_NAME);
        tombstoneFile = new File(directory, SdkConfig.TOMBSTONE_FILE_NAME);
        inFlightFile = new File(directory, SdkConfig.INFLIGHT_EVENT_IDS_FILE_NAME);
        cacheLoaded = true;
    }

    /**
     * Runs the synchronous pre-send persist: an fsync'd append of events that are not yet cached
     * or acknowledged.
     */
    void persistBatchForTest(@Nullable List<JSONObject> events) {
        persistBatchSynchronously(events);
    }

    /**
     * Runs the acknowledgement path, which tombstones the ids without removing them from the
     * queue.
     */
    void acknowledgeBatchForTest(@Nullable List<JSONObject> events) {
        removeEventsFromCache(events);
    }

    /**
     * Returns the Future of the async append so a test can wait until the line has been written.
     */
    @Nullable
    Future<?> persistNormalEventForTest(@NonNull JSONObject event) {
        return saveEventToCache(event);
    }

    /**
     * Writes the in-flight marker file the way sendBatch does just before its HTTP call.
     */
    void markInFlightForTest(@Nullable List<JSONObject> events) {
        writeInFlightEventIds(events);
    }

    /**
     * Size of the in-memory queue, which still holds events whose upload is in progress.
     */
    int queueLengthForTest() {
        return eventQueue.size();
    }

    /**
     * Clears cacheLoaded first so a test can watch the flag go from false back to true.
     */
    void triggerLoadCachedEventsForTest() {
        cacheLoaded = false;
        loadCachedEvents();
    }

    /**
     * Started in registerObservers and stopped on re-init and in dispose.
     */
    private final NetworkStateMonitor networkStateMonitor = new NetworkStateMonitor();

    /**
     * 事件监听器
     */
    @Nullable
    private volatile OnEventTrackedListener trackListener;
    /**
     * HMAC-style signing key read from the decrypted config; signing happens only when this holds
     * a non-empty value.
     */
    @Nullable
    private volatile String eventSignatureKey = "";
    /**
     * Sent as event_sig_version next to each signature; it defaults to "2.0.0" when a key is
     * configured without a version.
     */
    @Nullable
    private volatile String eventSignatureVersion = "";
    /**
     * Sid of the last session summary sent, so trackSessionSummary reports each session at most
     * once; init sets it back to "".
     */
    @Nullable
    private volatile String lastSessionSummarySid = "";
    /**
     * Raised by each init and by dispose; async init callbacks compare it with the value they
     * captured and stop if a newer init or a dispose has happened.
     */
    private volatile long initGeneration = 0L;
    /**
     * Raised by each trackNavigation call, so a pending emit from an earlier navigation does
     * nothing once a newer one has started.
     */
    private volatile long navigationGeneration = 0L;
    /**
     * Page key of the last reported app_page_view; a navigation to that same key is not reported
     * again.
     */
    @NonNull
    private volatile String lastReportedNavigationKey = "";
    /**
     * Decides whether this init is the one that reports sdk_init and the cold-start lifecycle
     * event.
     */
    private final InitialLifecycleGate initialLifecycleGate = new InitialLifecycleGate();

    /**
     * The listener is called on the tracking thread after each accepted event; exceptions it
     * throws are logged and swallowed.
     */
    @SuppressWarnings("unused")
    public void setOnEventTrackedListener(@Nullable OnEventTrackedListener listener) {
        this.trackListener = listener;
    }

    /**
     * 设置客户端版本号
     * 此方法应在SDK初始化之前调用，或在版本号发生变化时调用
     * 调用方应提供完整的版本号，如："1.1.2"
     *
     * @param appVersion 客户端版本号，例如 "1.1.2"
     */
    public void setAppVersion(@NonNull String appVersion) {
        // Re-reads the debuggable flag only when init has already given a context; before init
        // only the version string is stored.
        if (context != null) {
            AnalyticsUtils.setDebugMode(isDebugBuild());
        }
        AnalyticsUtils.setAppVersion(appVersion);
    }

    /**
     * True only when the host app's manifest marks it debuggable; it gates the QA hooks, config
     * validation and the debug event log.
     */
    private boolean isDebugBuild() {
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Chooses the report URL from the configured domains and sends it back through a callback.
     */
    private final DomainManager domainManager = new DomainManager(); // 域名管理器（集成健康检查）

    /**
     * Rebuilt on every init; the old client's dispatcher is shut down and its connections are
     * evicted.
     */
    private volatile OkHttpClient client = buildHttpClient();
    /**
     * Replaced only after dispose has shut it down; it runs config parsing, cache I/O, recovery
     * and uploads.
     */
    private volatile ExecutorService executorService = Executors.newCachedThreadPool();
    /**
     * Runs the periodic upload, backoff retries and the navigation fallback timeouts.
     */
    private volatile ScheduledExecutorService scheduledExecutor = buildScheduledExecutor(); // 定时任务执行器
    /**
     * Content type of every batch POST.
     */
    @NonNull private static final MediaType mediaType = MediaType.parse("application/json; charset=utf-8"); // MediaType 实例复用

    /**
     * Two threads, so a long task does not delay the others; remove-on-cancel drops cancelled
     * retries and timeouts from the work queue at once instead of keeping them until their delay
     * ends.
     */
    private static ScheduledExecutorService buildScheduledExecutor() {
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(2);
        executor.setRemoveOnCancelPolicy(true);
        return executor;
    }

    /**
     * Timeouts come from SdkConfig; calls run with execute() on executor threads, never on the
     * caller's thread.
     */
    private static OkHttpClient buildHttpClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(SdkConfig.CONNECTION_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(SdkConfig.READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .writeTimeout(SdkConfig.WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Shuts down the old client's thread pool and evicts its connections, so repeated init calls
     * do not leave idle threads or sockets; failures here are ignored.
     */
    private void rebuildHttpClient() {
        OkHttpClient old = client;
        client = buildHttpClient();
        if (old != null) {
            try { old.dispatcher().executorService().shutdown(); } catch (Exception ignored) {}
            try { old.connectionPool().evictAll(); } catch (Exception ignored) {}
        }
    }

    /**
     * Private so that getInstance is the only way to get an instance.
     */
    private AnalyticsSdk() {}

    /**
     * 获取单例实例（双重校验锁）
     */

    @NonNull
    public static AnalyticsSdk getInstance() {
        // Double-checked locking; INSTANCE is volatile, so other threads see a fully built object.
        if (INSTANCE == null) {
            synchronized (AnalyticsSdk.class) {
                if (INSTANCE == null) {
                    INSTANCE = new AnalyticsSdk();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * 初始化 SDK
     *
     * @param context        上下文
     * @param appId          应用ID
     * @param encryptedConfig 加密配置（域名列表和事件白名单）
     * @param channel        渠道标识（可选，不传传null）
     * @param uid            用户ID（可选，不传传null）
     * @param deviceId       设备ID（当前未使用，设备ID由 OaidDeviceIdentifier 获取）
     * @param enableAutoPageTrack 是否启用自动页面采集
     */
    @SuppressWarnings("unused")
    public void init(@NonNull Context context, @NonNull String appId, @Nullable String encryptedConfig,
                     @Nullable String channel, @Nullable String uid, @Nullable String deviceId,
                     boolean enableAutoPageTrack) {
        // true maps to FULL mode, which reports page views and clicks; false maps to DISABLED,
        // which keeps only app lifecycle and network observation.
        init(context, appId, encryptedConfig, channel, uid, deviceId,
                enableAutoPageTrack ? AutoTrackMode.FULL : AutoTrackMode.DISABLED);
    }

    /**
     * A null mode is treated as FULL.
     */
    public void init(@NonNull Context context, @NonNull String appId, @Nullable String encryptedConfig,
                     @Nullable String channel, @Nullable String uid, @Nullable String deviceId,
                     @Nullable AutoTrackMode autoTrackMode) {
        // The synchronous part resets state and fills in the common fields; the rest runs as a
        // chain of callbacks: config, then persistence and upload, then sdk_init, then observers.
        // Each step first checks that initGeneration still matches, so a second init or a dispose
        // cuts off the earlier chain.
        try {
            final long generation = ++initGeneration;
            final long initStartedAt = System.currentTimeMillis();
            final AutoTrackMode effectiveMode = autoTrackMode != null ? autoTrackMode : AutoTrackMode.FULL;
            this.context = context.getApplicationContext(); // 使用 ApplicationContext 避免内存泄漏
            this.appId = appId;
            rebuildHttpClient();
            resetExecutors();
            unregisterPreviousObservers();

            // 配置设备与公共字段
            initDeviceAndCommonFields(channel, uid, deviceId);

            applyConfigAsync(encryptedConfig, () -> {
                if (generation != initGeneration) return;
                startPersistenceAndUpload();
                trackSdkInit(initStartedAt, () -> {
                    if (generation != initGeneration) return;
                    registerObservers(effectiveMode);
                    SdkLog.i(TAG, "初始化完成 appId=" + appId + " channel=" + channel
                            + " autoTrackMode=" + effectiveMode);
                });
            });

        } catch (Exception e) {
            // 异常捕获：避免初始化崩溃
            SdkLog.e(TAG, "初始化失败", e);
        }
    }

    /**
     * Clears backoff and cacheLoaded, and recreates the executors only when dispose has shut them
     * down; a live pool is kept, along with its pending work.
     */
    private void resetExecutors() {
        resetBackoff();
        cacheLoaded = false;
        if (executorService.isShutdown()) {
            executorService = Executors.newCachedThreadPool();
        }
        if (scheduledExecutor.isShutdown()) {
            scheduledExecutor = buildScheduledExecutor();
        }
    }

    /**
     * Does nothing unless the stored context is an Application; on the first init no observers
     * exist, so nothing is unregistered.
     */
    private void unregisterPreviousObservers() {
        if (!(context instanceof Application)) return;
        Application app = (Application) context;
        if (activityLifecycleObserver != null) {
            app.unregisterActivityLifecycleCallbacks(activityLifecycleObserver);
            activityLifecycleObserver = null;
        }
        if (globalClickTracker != null) {
            app.unregisterActivityLifecycleCallbacks(globalClickTracker);
            globalClickTracker = null;
        }
        if (appLifecycleTracker != null) {
            app.unregisterActivityLifecycleCallbacks(appLifecycleTracker);
            appLifecycleTracker = null;
        }
        networkStateMonitor.stop();
        FragmentTracker.disable(app);
    }

    /**
     * The third argument is ignored; the device id always comes from OaidDeviceIdentifier. The
     * session listeners are attached before SessionManager.initialize, so the first session's
     * start already clears per-session state. A session ending produces an app_session_summary
     * through trackSessionSummary.
     */
    private void initDeviceAndCommonFields(@Nullable String channel, @Nullable String uid, @Nullable String ignoredDeviceId) {
        String deviceBrand = Build.MANUFACTURER;
        String deviceModel = Build.MODEL;
        String systemVersion = Build.VERSION.RELEASE;
        OaidDeviceIdentifier.register(context);
        String deviceId = OaidDeviceIdentifier.getDeviceId(context);
        AnalyticsUtils.configure(context, appId, channel, uid, "Android", deviceId, deviceBrand, deviceModel);
        AnalyticsUtils.setDebugMode(isDebugBuild());
        lastSessionSummarySid = "";
        SessionManager.getInstance().reset();
        SessionManager.getInstance().addNewSessionListener(new SessionManager.OnNewSessionListener() {
            @Override
            public void onNewSession() {
                AdImpressionManager.getInstance().clear();
                synchronized (sdkImpressionLock) {
                    sdkImpressionTraceIds.clear();
                }
                SessionMetricsManager.getInstance().reset(SessionManager.getInstance().getSessionId(), System.currentTimeMillis());
                PageStayManager.getInstance().restartForNewSession();
                SessionBehaviorManager.getInstance().reset(System.currentTimeMillis());
                SessionSensorSampler.getInstance().reset(SessionManager.getInstance().getSessionId());
            }
        });
        SessionManager.getInstance().addSessionEndingListener(new SessionManager.OnSessionEndingListener() {
            @Override
            public void onSessionEnding(String reason) {
                trackSessionSummary(reason);
            }
        });
        SessionManager.getInstance().initialize();
        SessionSensorSampler.getInstance().initialize(context);

        domainManager.init(context);

        EventTypeConfigManager.getInstance().init(context);
    }

    /**
     * onComplete always runs, from a finally block on the worker thread, even when decryption or a
     * cache read fails; without a config only the cached whitelist and domains are loaded.
     */
    private void applyConfigAsync(@Nullable String encryptedConfig, @Nullable Runnable onComplete) {
        if (encryptedConfig == null || encryptedConfig.isEmpty()) {
            executorService.execute(() -> {
                try {
                    EventTypeConfigManager.getInstance().loadConfigCache();
                    loadDomainFromCache();
                } finally {
                    runSafely(onComplete);
                }
            });
            return;
        }

        executorService.execute(() -> {
            try {
                applyEncryptedConfig(encryptedConfig);
            } finally {
                runSafely(onComplete);
            }
        });
    }

    /**
     * Catches any Throwable from the next step in the init chain, so it cannot kill the pooled
     * worker thread.
     */
    private void runSafely(@Nullable Runnable action) {
        if (action == null) return;
        try {
            action.run();
        } catch (Throwable t) {
            SdkLog.w(TAG, "初始化收尾失败", t);
        }
    }

    /**
     * An app lifecycle tracker and the network monitor are always registered. DISABLED stops
     * there. PAGE-only modes add the activity observer without page views, and FULL also adds
     * global click tracking and fragment page views.
     */
    private void registerObservers(@NonNull AutoTrackMode autoTrackMode) {
        if (!(context instanceof Application)) return;
        Application application = (Application) context;

        appLifecycleTracker = new AppLifecycleTracker(true);
        application.registerActivityLifecycleCallbacks(appLifecycleTracker);

        networkStateMonitor.start(context);

        if (autoTrackMode == AutoTrackMode.DISABLED) {
            return;
        }

        boolean reportPageViews = autoTrackMode == AutoTrackMode.FULL;
        activityLifecycleObserver = new ActivityLifecycleObserver(reportPageViews);
        application.registerActivityLifecycleCallbacks(activityLifecycleObserver);

        if (reportPageViews) {
            globalClickTracker = new GlobalClickTracker();
            application.registerActivityLifecycleCallbacks(globalClickTracker);
        }

        FragmentTracker.enable(application, reportPageViews);
    }

    /**
     * Order matters: the cache files must be set before recovery reads them, and recovery is
     * queued before the periodic upload starts.
     */
    private void startPersistenceAndUpload() {
        initPersistence(context);
        loadCachedEvents();
        startPeriodicUpload();
    }

    /**
     * When the lifecycle gate refuses a new start and a fingerprint was already persisted, the
     * startup events are skipped and only onComplete runs. Otherwise the advertising-id fields are
     * collected, the payload is built and the fingerprint initialised. sdk_init is tracked only
     * when this call opened the gate, and the gate is completed with whether that tracking
     * happened.
     */
    private void trackSdkInit(long initStartedAt, @Nullable Runnable onComplete) {
        String persistedFingerprint = DeviceFingerprintUtil.loadPersistedFingerprint(context);
        boolean reportStartup = initialLifecycleGate.tryBegin();
        if (!reportStartup && !persistedFingerprint.isEmpty()) {
            SdkLog.d(TAG, "已恢复设备指纹，跳过重复 init 的初始生命周期事件");
            runSafely(onComplete);
            return;
        }
        try {
            OaidDeviceIdentifier.collectAdvertisingIdFields(context, advertisingIdFields -> {
                boolean sdkInitTracked = false;
                try {
                    Map<String, Object> payload = SdkInitPayloadBuilder.build(
                            context, isDebugBuild(), advertisingIdFields);
                    DeviceFingerprintUtil.initializeFromSdkInitPayload(context, payload);
                    if (reportStartup) {
                        track(new SdkInitEvent(payload));
                        sdkInitTracked = true;
                    }
                } catch (Exception e) {
                    SdkLog.w(TAG, "sdk_init 广告标识处理失败", e);
                } finally {
                    if (reportStartup) initialLifecycleGate.complete(sdkInitTracked);
                    if (sdkInitTracked) trackInitialAppLifecycle(initStartedAt);
                    runSafely(onComplete);
                }
            });
        } catch (Exception e) {
            SdkLog.w(TAG, "sdk_init 上报构建失败", e);
            if (reportStartup) initialLifecycleGate.complete(false);
            runSafely(onComplete);
        }
    }

    /**
     * Cold-start duration is the time since init began; Math.max clamps it to zero if the wall
     * clock moved backwards.
     */
    private void trackInitialAppLifecycle(long initStartedAt) {
        try {
            track(AppLifecycleEvent.coldStart(Math.max(0L, System.currentTimeMillis() - initStartedAt)));
        } catch (Exception e) {
            SdkLog.w(TAG, "初始 app_lifecycle 上报失败", e);
        }
    }

    /**
     * Uses FULL auto-tracking and passes no channel, uid or device id.
     */
    public void init(@NonNull Context context, @NonNull String appId, @Nullable String encryptedConfig) {
        init(context, appId, encryptedConfig, null, null, null, true);
    }

    /**
     * A null or empty config is ignored. After dispose the executor is shut down and nothing is
     * submitted, so the old config stays in effect.
     */
    public void refreshConfig(@Nullable String encryptedConfig) {
        if (encryptedConfig == null || encryptedConfig.isEmpty()) return;
        try {
            if (!executorService.isShutdown()) {
                executorService.execute(() -> applyEncryptedConfig(encryptedConfig));
            }
        } catch (Exception e) {
            SdkLog.w(TAG, "refreshConfig 提交失败", e);
        }
    }

    /**
     * Same as refreshConfig; domains and the event whitelist come from the same encrypted payload.
     */
    public void refreshDomainConfig(@Nullable String encryptedConfig) { refreshConfig(encryptedConfig); }

    /**
     * Applies what the decrypted JSON contains and falls back to the local caches for what it
     * lacks. A domainList key counts as applied even when the array is empty, so the domain cache
     * is then not loaded. eventList takes priority over enabled_event_types. A decryption or parse
     * failure leaves both flags false, so both caches are loaded.
     */
    private void applyEncryptedConfig(String encryptedConfig) {
        boolean domainApplied = false;
        boolean whitelistApplied = false;
        try {
            String decrypted = AesGcmUtil.decryptResponseAuto(encryptedConfig);
            if (decrypted != null) {
                JSONObject json = new JSONObject(decrypted);
                applyEventSignatureConfig(json);
                // 应用域名列表
                if (json.has("domainList")) {
                    domainApplied = true;
                    List<String> domains = new ArrayList<>();
                    JSONArray arr = json.getJSONArray("domainList");
                    for (int i = 0; i < arr.length(); i++) {
                        domains.add(arr.getString(i));
                    }
                    configuredReportDomains = Collections.unmodifiableList(new ArrayList<>(domains));

                    if (!domains.isEmpty()) {
                        domainManager.initWithDomains(domains, appId, url -> {
                            reportUrl = url;
                            SdkLog.d(TAG, "上报URL已更新: " + url);
                        });
                    } else {
                        SdkLog.w(TAG, "domainList 为空数组，跳过域名更新");
                    }
                }
                // 应用事件白名单（字段名 eventList，兼容 enabled_event_types，失败则降级）
                String eventListJson = null;
                if (json.has("eventList")) {
                    eventListJson = json.getJSONArray("eventList").toString();
                } else if (json.has("enabled_event_types")) {
                    eventListJson = json.getJSONArray("enabled_event_types").toString();
                }
                if (eventListJson != null) {
                    EventTypeConfigManager.getInstance().initWithConfig(eventListJson);
                    whitelistApplied = true;
                }

            }
        } catch (Exception e) {
            SdkLog.e(TAG, "解析加密配置失败，降级使用本地缓存", e);
        }
        if (!domainApplied && (reportUrl == null || reportUrl.isEmpty())) {
            loadDomainFromCache();
        }
        if (!whitelistApplied) {
            EventTypeConfigManager.getInstance().loadConfigCache();
        }
    }

    /**
     * Top-level keys win. The nested eventSignature or event_signature object fills only the
     * values still empty. Example: {"eventSignature":{"key":"k"}} yields key "k" and, since no
     * version is set, version "2.0.0". Values are trimmed before they are stored.
     */
    private void applyEventSignatureConfig(@NonNull JSONObject json) {
        String key = "";
        String version = "";
        try {
            key = firstConfigString(json,
                    "signKey",
                    "eventSignKey",
                    "event_signature_key",
                    "event_sig_key");
            version = firstConfigString(json,
                    "signVersion",
                    "eventSigVersion",
                    "event_sig_version");

            JSONObject signature = json.optJSONObject("eventSignature");
            if (signature == null) {
                signature = json.optJSONObject("event_signature");
            }
            if (signature != null) {
                if (key.isEmpty()) {
                    key = firstConfigString(signature,
                            "signKey",
                            "key",
                            "hmacKey",
                            "sign_key");
                }
                if (version.isEmpty()) {
                    version = firstConfigString(signature,
                            "version",
                            "signVersion",
                            "eventSigVersion",
                            "event_sig_version");
                }
            }
        } catch (Exception e) {
            SdkLog.w(TAG, "解析事件签名配置失败", e);
        }

        eventSignatureKey = key == null ? "" : key.trim();
        eventSignatureVersion = version == null ? "" : version.trim();
        if (!eventSignatureKey.isEmpty() && eventSignatureVersion.isEmpty()) {
            eventSignatureVersion = "2.0.0";
        }
    }

    /**
     * Returns the first listed key whose value is a String that is not blank after trimming;
     * numbers and other non-string values are skipped, and "" comes back when nothing matches.
     */
    @NonNull
    private static String firstConfigString(@NonNull JSONObject json, @NonNull String... keys) {
        for (String key : keys) {
            Object value = json.opt(key);
            if (value instanceof String && !((String) value).trim().isEmpty()) {
                return ((String) value).trim();
            }
        }
        return "";
    }

    /**
     * Used when no usable domainList arrived; an empty cache leaves reportUrl and
     * configuredReportDomains as they were.
     */
    private void loadDomainFromCache() {
        List<String> cached = domainManager.loadDomainCache();
        if (!cached.isEmpty()) {
            configuredReportDomains = Collections.unmodifiableList(new ArrayList<>(cached));
            domainManager.initWithDomains(cached, appId, url -> {
                reportUrl = url;
                SdkLog.d(TAG, "缓存域名已就绪: " + url);
            });
        }
    }

    /**
     * 上报事件（带过滤、去重与缓存）
     */
    public void track(@Nullable BaseEvent event) {
        // All failures, including a failed JSON conversion, are logged; track never throws to the
        // host app.
        try {
            JSONObject json = toJsonOrNull(event);
            if (json == null) return;

            trackSerializedEvent(json, event);
        } catch (Exception e) {
            SdkLog.e(TAG, "track() 发生异常", e);
        }
    }

    /**
     * The round trip through toString gives a separate copy, so signing and other changes never
     * touch the caller's JSONObject.
     */
    public void track(@Nullable JSONObject event) {
        if (event == null) return;
        try {
            trackSerializedEvent(new JSONObject(event.toString()), null);
        } catch (Exception e) {
            SdkLog.e(TAG, "track(JSONObject) 发生异常", e);
        }
    }

    /**
     * The Map is first turned into a JSONObject, then copied again by the JSONObject overload.
     */
    public void track(@Nullable Map<String, ?> event) {
        if (event == null) return;
        try {
            track(new JSONObject((Map<?, ?>) event));
        } catch (Exception e) {
            SdkLog.e(TAG, "track(Map) 发生异常", e);
        }
    }

    /**
     * The filters may return a different object (ad dedup rebuilds it) or null to drop the event.
     */
    private void trackSerializedEvent(@NonNull JSONObject json, @Nullable BaseEvent sourceEvent) {
        json = applyEventFilters(json, sourceEvent);
        if (json == null) return;

        enqueueAndNotify(json);
    }

    /** 上报自定义事件：payload 为可变 Map。*/
    public void trackEvent(@Nullable String eventName, @Nullable Map<String, ?> payload) {
        // The name is trimmed before it is wrapped in a GenericEvent; a null or blank name is
        // logged and dropped.
        try {
            if (eventName == null || eventName.trim().isEmpty()) {
                SdkLog.w(TAG, "trackEvent() eventName 为空，跳过");
                return;
            }
            track(new GenericEvent(eventName.trim(), payload));
        } catch (Exception e) {
            SdkLog.e(TAG, "trackEvent() 发生异常", e);
        }
    }


    /**
     * 获取设备公共字段
     */
    @NonNull
    public static Map<String, String> getDeviceCommonFields() {
        // Static pass-through, so the fields are available without the singleton.
        return AnalyticsUtils.getDeviceCommonFields();
    }

    /**
     * 获取当前会话 sid；与所有 SDK 上报共用同一个 SessionManager。
     */
    @NonNull
    public String getSessionId() {
        // Returns "" instead of throwing if SessionManager fails.
        try {
            return SessionManager.getInstance().getSessionId();
        } catch (Exception e) {
            SdkLog.w(TAG, "getSessionId 失败", e);
            return "";
        }
    }

    /**
     * 获取会话与设备环境参数：app_id、channel、uid、user_type、sid、sdk_version、app_version 及设备公共字段。
     *
     * @return 统一参数 Map
     */
    @NonNull
    public static Map<String, Object> getParams() {
        // A null key list means every parameter is returned.
        return getParams(null);
    }

    /**
     * 获取指定 key 的参数；keys 为 null 或空则返回全部。
     *
     * @param keys 请求的 key 列表，如 ["app_id", "sid", "user_type"]；null 或空表示全部
     * @return 对应参数 Map
     */
    @NonNull
    public static Map<String, Object> getParams(@Nullable List<String> keys) {
        // Insertion order is kept, so the common fields come first and the device fields follow.
        // With keys, the result follows the order of the request, and unknown keys are left out,
        // not mapped to null. Example: ["sid","nope","app_id"] yields {sid, app_id}.
        Map<String, Object> all = new LinkedHashMap<>();
        all.put("app_id", AnalyticsUtils.getAppId());
        all.put("channel", AnalyticsUtils.getChannel());
        all.put("uid", AnalyticsUtils.getUid());
        all.put("user_type", UserManager.getUserType());
        all.put("sid", SessionManager.getInstance().peekSessionId());
        all.put("sdk_version", "1.5.1");
        all.put("app_version", AnalyticsUtils.getAppVersion());
        all.putAll(AnalyticsUtils.getDeviceCommonFields());

        if (keys == null || keys.isEmpty()) {
            return all;
        }
        Map<String, Object> filtered = new LinkedHashMap<>();
        for (String k : keys) {
            if (all.containsKey(k)) {
                filtered.put(k, all.get(k));
            }
        }
        return filtered;
    }

    /**
     * 更新用户 ID；退出登录时可传 null 或空字符串
     */
    public static void setUid(@Nullable String uid) {
        // null is stored as "", which the Javadoc treats as logged out.
        AnalyticsUtils.setUid(uid != null ? uid : "");
    }

    /**
     * 更新渠道标识；多渠道混投时可动态更新
     */
    public static void setChannel(@Nullable String channel) {
        // null is stored as "".
        AnalyticsUtils.setChannel(channel != null ? channel : "");
    }

    /**
     * 同时更新用户 ID 和用户身份；登录/换用户时调用
     */
    @SuppressWarnings("unused")
    public static void setUserIdAndType(@Nullable String uid, @Nullable String userType) {
        // Sets the uid first, then hands the user type to UserManager.
        setUid(uid);
        UserManager.updateUserType(userType);
    }

    /**
     * 退出登录，清除用户ID和身份
     */
    public static void logoutUser() {
        // Handled entirely by UserManager.
        UserManager.logoutUser();
    }

    /**
     * Instance-level version of the user-type update used by setUserIdAndType.
     */
    public void updateUserType(@Nullable String userType) {
        UserManager.updateUserType(userType);
    }

    /**
     * Regroups the common parameters and init environment fields into four nested maps. Text
     * fields are trimmed, with blanks turned into defaults; screen dimensions must be positive or
     * become -1; and the network type is limited to a fixed set. If anything throws, all four
     * groups are replaced with the all-default maps below.
     */
    @NonNull
    public Map<String, Object> getAdSdkInitInfo() {
        Map<String, Object> result = new LinkedHashMap<>();
        try {
            Map<String, Object> p = getParams();
            Map<String, Object> env = AnalyticsUtils.getSdkInitEnvironmentFields();

            Map<String, Object> mediaInfo = new LinkedHashMap<>();
            mediaInfo.put("channel", textValue(p.get("channel"), ""));
            mediaInfo.put("app_version", textValue(p.get("app_version"), ""));

            Map<String, Object> deviceIdInfo = new LinkedHashMap<>();
            deviceIdInfo.put("device_id", textValue(p.get("device_id"), ""));
            deviceIdInfo.put("device_fingerprint", textValue(p.get("device_fingerprint"), ""));

            Map<String, Object> hardwareInfo = new LinkedHashMap<>();
            hardwareInfo.put("device_type", textValue(p.get("device"), ""));
            hardwareInfo.put("device_brand", textValue(p.get("device_brand"), ""));
            hardwareInfo.put("device_model", textValue(p.get("device_model"), ""));
            hardwareInfo.put("system_name", textValue(p.get("system_name"), ""));
            hardwareInfo.put("system_version", textValue(p.get("system_version"), ""));
            hardwareInfo.put("screen_width", dimensionValue(env.get("screen_width")));
            hardwareInfo.put("screen_height", dimensionValue(env.get("screen_height")));
            hardwareInfo.put("screen_dpi", dimensionValue(env.get("screen_dpi")));
            hardwareInfo.put("orientation", textValue(env.get("orientation"), ""));
            hardwareInfo.put("user_agent", textValue(p.get("user_agent"), ""));

            Map<String, Object> networkInfo = new LinkedHashMap<>();
            networkInfo.put("network_type", normalizedNetwork(textValue(env.get("network_type"), "unknown")));
            networkInfo.put("carrier", NetworkTypeUtil.getCarrier(context));
            networkInfo.put("language", textValue(env.get("language"), ""));
            networkInfo.put("timezone", textValue(env.get("timezone"), ""));

            result.put("media_info", mediaInfo);
            result.put("device_id_info", deviceIdInfo);
            result.put("device_hardware_info", hardwareInfo);
            result.put("network_info", networkInfo);
        } catch (Exception e) {
            SdkLog.w(TAG, "getAdSdkInitInfo 失败", e);
            result.put("media_info", adSdkMediaDefaults());
            result.put("device_id_info", adSdkDeviceIdDefaults());
            result.put("device_hardware_info", adSdkHardwareDefaults());
            result.put("network_info", adSdkNetworkDefaults());
        }
        return result;
    }

    /**
     * Default media group, with an empty channel and version.
     */
    @NonNull
    private static Map<String, Object> adSdkMediaDefaults() {
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("channel", "");
        value.put("app_version", "");
        return value;
    }

    @NonNull
    private static Map<String, Object> adSdkDeviceIdDefaults() {
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("device_id", "");
        value.put("device_fingerprint", "");
        return value;
    }

    @NonNull
    private static Map<String, Object> adSdkHardwareDefaults() {
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("device_type", "");
        value.put("device_brand", "");
        value.put("device_model", "");
        value.put("system_name", "");
        value.put("system_version", "");
        value.put("screen_width", -1);
        value.put("screen_height", -1);
        value.put("screen_dpi", -1);
        value.put("orientation", "");
        value.put("user_agent", "");
        return value;
    }

    @NonNull
    private static Map<String, Object> adSdkNetworkDefaults() {
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("network_type", "unknown");
        value.put("carrier", "");
        value.put("language", "");
        value.put("timezone", "");
        return value;
    }

    /**
     * Example: null or "  " gives the fallback, and " 1.2 " gives "1.2".
     */
    @NonNull
    private static String textValue(@Nullable Object value, @NonNull String fallback) {
        String text = value == null ? "" : String.valueOf(value).trim();
        return text.isEmpty() ? fallback : text;
    }

    /**
     * Numbers are truncated and strings parsed after trimming; zero, negatives and anything
     * unparsable give -1. Example: "1080" gives 1080, 0 gives -1, and null becomes the text
     * "null", which fails to parse, so -1.
     */
    private static int dimensionValue(@Nullable Object value) {
        try {
            int parsed = value instanceof Number
                    ? ((Number) value).intValue()
                    : Integer.parseInt(String.valueOf(value).trim());
            return parsed > 0 ? parsed : -1;
        } catch (Exception ignored) {
            return -1;
        }
    }

    /**
     * Only the six listed types pass through; anything else, such as "cellular_unknown", becomes
     * "unknown".
     */
    @NonNull
    private static String normalizedNetwork(@NonNull String value) {
        if ("wifi".equals(value) || "ethernet".equals(value)
                || "cellular_2g".equals(value) || "cellular_3g".equals(value)
                || "cellular_4g".equals(value) || "cellular_5g".equals(value)) {
            return value;
        }
        return "unknown";
    }

    // ==================== 页面路径采集方法 ====================

    /**
     * 手动更新当前页面标识
     * 供外部在 Fragment 等不走 Activity 生命周期的场景调用。
     *
     * @param pageKey  页面 Key（与页面停留事件中的 page_key 一致）
     * @param pageName 页面名称（与页面停留事件中的 page_name 一致）
     */
    public void updateCurrentPage(@NonNull String pageKey, @NonNull String pageName) {
        // The mapping is registered before resolving, so the resolved page key and name are the
        // ones the mapper now holds; the observer and the page-stay timer both get those values.
        PageNameMapper.addMapping(pageKey, pageName);
        PageNameMapper.PageInfo info = PageNameMapper.resolvePage(pageKey, pageName);
        ActivityLifecycleObserver.updateCurrentPageForManual(info.pageKey);
        PageStayManager.getInstance().onPageVisible(info.pageKey, info.pageName);
    }

    // ==================== 调试信息 ====================

    /**
     * 获取 SDK 调试信息。
     *
     * @return SDK 状态信息
     */
    @NonNull
    @SuppressWarnings("unused")
    public Map<String, String> getDebugInfo() {
        // "inited" is read from the second debug step; the report URL is cut to 40 characters plus
        // "..."; any exception yields an empty map.
        try {
            List<Map<String, String>> steps = getDebugSteps();
            Map<String, String> lastStep = steps.isEmpty() ? Collections.emptyMap() : steps.get(steps.size() - 1);
            String url = reportUrl;

            Map<String, String> info = new LinkedHashMap<>();
            String initStatus = steps.size() >= 2 ? valueOr(steps.get(1).get("status"), "未知") : "未知";
            info.put("inited", initStatus);
            info.put("queueLength", String.valueOf(eventQueue.size()));
            info.put("reportUrl", url != null && !url.isEmpty()
                    ? (url.length() > 40 ? url.substring(0, 40) + "..." : url) : "未配置");
            String debugEventLog = getDebugReportEventLogPath();
            info.put("debugReportEventLogPath", debugEventLog != null ? debugEventLog : "不可用");

            info.put("lastStep", valueOr(lastStep.get("name"), ""));
            info.put("lastStatus", valueOr(lastStep.get("status"), ""));
            return info;
        } catch (Exception e) {
            SdkLog.w(TAG, "getDebugInfo 异常，已安全处理", e);
            return Collections.emptyMap();
        }
    }

    /**
     * 获取分步调试信息列表，适用于调试页展示。
     *
     * @return 每步的 name / status / detail
     */
    @NonNull
    @SuppressWarnings("unused")
    public List<Map<String, String>> getDebugSteps() {
        // Builds a fixed list of seven labelled steps from a snapshot of the fields. The last step
        // shows the time of a successful upload, or the stored error text after a failed one.
        try {
            List<Map<String, String>> steps = new ArrayList<>();
            List<String> domainList = configuredReportDomains;
            boolean configured = domainList != null && !domainList.isEmpty();

            // ① 域名配置（是否传入了 encryptedConfig）
            addDebugStep(steps, "①域名配置",
                    configured ? "✓已配置" : "✗未配置",
                    configured ? "由业务方传入" : "未传入 encryptedConfig");

            // ② SDK 初始化（是否调用过 init）
            boolean inited = !AnalyticsUtils.getAppId().isEmpty();
            addDebugStep(steps, "②SDK初始化",
                    inited ? "✓已初始化" : "✗未初始化",
                    inited ? "appId已设置" : "-");

            // ③ 域名列表
            addDebugStep(steps, "③域名列表",
                    configured ? "✓已配置(" + domainList.size() + "个)"
                               : (inited ? "✗未配置或测速中" : "-"),
                    configured ? joinDomains(domainList) : "-");

            // ④ 域名测速
            String url = reportUrl;
            addDebugStep(steps, "④域名测速",
                    (url != null && !url.isEmpty()) ? "✓已选" : (configured ? "✗测速失败或进行中" : "-"),
                    (url != null && !url.isEmpty()) ? url : "-");

            // ⑤ 上报地址
            boolean reportReady = url != null && !url.isEmpty();
            addDebugStep(steps, "⑤上报地址",
                    reportReady ? "✓已就绪" : "✗未就绪",
                    reportReady ? reportUrlForDebug(url) : "-");

            // ⑥ 待上报队列
            int qLen = eventQueue.size();
            addDebugStep(steps, "⑥待上报队列", qLen + "条",
                    qLen > 0 ? "有事件待上报" : "空");

            // ⑦ 最近上报
            String lastStatus = lastUploadTimeMs == null ? "未尝试" : (Boolean.TRUE.equals(lastUploadSucceeded) ? "✓成功" : "✗失败");
            String lastTime = lastUploadTimeMs == null ? "-" : formatDebugTime(lastUploadTimeMs);
            if (lastUploadTimeMs != null && !Boolean.TRUE.equals(lastUploadSucceeded)) {
                lastTime = lastUploadError == null || lastUploadError.isEmpty() ? "未知" : lastUploadError;
            }
            addDebugStep(steps, "⑦最近上报", lastStatus, lastTime);

            return steps;
        } catch (Exception e) {
            SdkLog.w(TAG, "getDebugSteps 异常，已安全处理", e);
            return Collections.emptyList();
        }
    }

    /**
     * 加密配置验证（仅 Debug 包）：用 AesGcmUtil 解密传入的加密字符串，判断解密结果中的列表是否非空。
     * 解密结果可为 JSON 数组，或含 domainList / eventList / enabled_event_types 数组的 JSON 对象。
     * @param encryptedConfig SDK 配置加密字符串
     * @return Map：success（Boolean）、count（Integer，成功时的列表元素个数）、preview（String，成功时为首个元素，失败时为解密结果前60字符）、error（String，失败时为原因）
     */
    @NonNull
    @SuppressWarnings("unused")
    public Map<String, Object> validateEncryptedConfig(@NonNull String encryptedConfig) {
        // Release builds always get success=false without trying to decrypt. The check is looser
        // than applyEncryptedConfig: a top-level array is accepted, and success only needs the
        // first array found to be non-empty, with domainList, eventList and enabled_event_types
        // checked in that order.
        Map<String, Object> result = new LinkedHashMap<>();
        if (!isDebugBuild()) {
            result.put("success", false);
            result.put("preview", null);
            result.put("error", "release 包不可用");
            return result;
        }
        try {
            String plain = AesGcmUtil.decryptResponseAuto(encryptedConfig);
            if (plain == null) {
                throw new IllegalArgumentException("解密结果为空");
            }
            Object any = plain.trim().startsWith("[") ? new JSONArray(plain) : new JSONObject(plain);
            JSONArray arr = null;
            if (any instanceof JSONArray) {
                arr = (JSONArray) any;
            } else {
                JSONObject obj = (JSONObject) any;
                if (obj.opt("domainList") instanceof JSONArray) {
                    arr = obj.optJSONArray("domainList");
                } else if (obj.opt("eventList") instanceof JSONArray) {
                    arr = obj.optJSONArray("eventList");
                } else if (obj.opt("enabled_event_types") instanceof JSONArray) {
                    arr = obj.optJSONArray("enabled_event_types");
                }
            }
            if (arr != null && arr.length() > 0) {
                result.put("success", true);
                result.put("preview", String.valueOf(arr.get(0)));
                result.put("count", arr.length());
                result.put("error", null);
            } else {
                result.put("success", false);
                result.put("preview", preview(plain));
                result.put("error", (any instanceof JSONArray)
                        ? "解密成功但列表为空（0 个元素），请检查配置"
                        : "解密成功但格式无法识别（0 个元素），请检查 JSON 格式");
            }
        } catch (Exception e) {
            result.put("success", false);
            result.put("preview", null);
            result.put("error", "解密失败: " + String.valueOf(e));
        }
        return result;
    }

    /**
     * Each step is a name/status/detail map in insertion order, for display.
     */
    private static void addDebugStep(@NonNull List<Map<String, String>> steps, @NonNull String name,
                                     @NonNull String status, @NonNull String detail) {
        Map<String, String> step = new LinkedHashMap<>();
        step.put("name", name);
        step.put("status", status);
        step.put("detail", detail);
        steps.add(step);
    }

    /**
     * Turns a null step value into the given fallback.
     */
    @NonNull
    private static String valueOr(@Nullable String value, @NonNull String fallback) {
        return value == null ? fallback : value;
    }

    /**
     * Example: a 100-character text gives its first 60 characters.
     */
    @NonNull
    private static String preview(@NonNull String value) {
        return value.length() > 60 ? value.substring(0, 60) : value;
    }

    /**
     * Comma-joined with no spaces; example: [a,b] gives "a,b".
     */
    @NonNull
    private static String joinDomains(@NonNull List<String> domains) {
        StringBuilder builder = new StringBuilder();
        for (String domain : domains) {
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(domain);
        }
        return builder.toString();
    }

    /**
     * Shows only the host and path, so the query string is never displayed; a malformed URL shows
     * "已配置".
     */
    @NonNull
    private static String reportUrlForDebug(@NonNull String value) {
        try {
            URL url = new URL(value);
            return url.getHost() + (url.getPath() != null ? url.getPath() : "");
        } catch (Exception ignored) {
            return "已配置";
        }
    }

    /**
     * A new formatter is made on each call because SimpleDateFormat is not thread-safe.
     */
    @NonNull
    private static String formatDebugTime(long timeMs) {
        return new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(new Date(timeMs));
    }

    /**
     * Only JSONException is caught here; any other failure goes up to track's catch block.
     */
    @Nullable
    private JSONObject toJsonOrNull(@Nullable BaseEvent event) {
        try {
            return event.toJson();
        } catch (JSONException e) {
            SdkLog.e(TAG, "事件转换为JSON失败", e);
            return null;
        }
    }

    /**
     * Filters run from cheapest to most expensive, ending with those that change state: size (over
     * 307200 UTF-8 bytes is dropped), whitelist, ad dedup, validation, queue capacity, then the
     * event_id claim. When the queue is full, an upload starts and the new event is dropped.
     * Signing comes last, so it covers the final payload, including an ad event rebuilt by dedup.
     */
    @Nullable
    private JSONObject applyEventFilters(@NonNull JSONObject json, @Nullable BaseEvent event) {
        if (json.toString().getBytes(StandardCharsets.UTF_8).length > SdkConfig.MAX_SINGLE_EVENT_SIZE) {
            SdkLog.w(TAG, "单条事件超过大小限制（307200 bytes），已丢弃");
            return null;
        }
        if (!isEventTypeAllowed(json)) return null;

        json = applyAdDedup(event, json);
        if (json == null) return null;

        if (!EventValidator.isValid(json)) return null;

        if (eventQueue.size() >= SdkConfig.MAX_QUEUE_SIZE) {
            SdkLog.w(TAG, "事件队列已满，尝试立即上报");
            uploadBatch();
            return null;
        }

        String eventId = json.optString("event_id", "");
        if (!claimEventIdSlot(eventId)) return null;
        applyEventSignatureIfNeeded(json);
        return json;
    }

    /**
     * Leaves an event alone if it already has an event_sig. That keeps the signing idempotent,
     * which matters because sendBatch calls this again on events that may have been queued before
     * the key arrived or recovered from the cache.
     */
    private void applyEventSignatureIfNeeded(@Nullable JSONObject json) {
        if (json == null || eventSignatureKey == null || eventSignatureKey.isEmpty()) {
            return;
        }
        if (!json.optString("event_sig", "").isEmpty()) {
            return;
        }

        String signature = EventSignatureUtil.sign(json, eventSignatureKey);
        if (signature.isEmpty()) {
            return;
        }
        try {
            json.put("event_sig", signature);
            if (eventSignatureVersion != null && !eventSignatureVersion.isEmpty()) {
                json.put("event_sig_version", eventSignatureVersion);
            }
        } catch (JSONException e) {
            SdkLog.w(TAG, "写入事件签名失败", e);
        }
    }

    /**
     * offer can still fail under concurrency even though the size check passed, and then the dedup
     * claim is given back. SDK ad impressions are checked only after enqueue and removed again if
     * their trace id was already seen. Session metrics, behaviour and sensor counters see only
     * events that were accepted. Session summaries are written with fsync right away, while other
     * events are appended asynchronously. Reaching AUTO_UPLOAD_THRESHOLD starts an upload.
     */
    private void enqueueAndNotify(@NonNull JSONObject json) {
        String eid = json.optString("event_id", "");
        boolean enqueued = eventQueue.offer(json);
        if (!enqueued) {
            if (!eid.isEmpty()) recentEventIds.remove(eid);
            SdkLog.w(TAG, "事件队列实际已满（并发），已丢弃");
            return;
        }

        if (!claimSdkImpressionAfterEnqueue(json)) {
            eventQueue.remove(json);
            if (!eid.isEmpty()) recentEventIds.remove(eid);
            return;
        }

        SdkLog.d(TAG, "track 入队 [" + resolveEventType(json) + "]");

        // 会话汇总用于边界上报，成功入队后才确认计数，避免被队列溢出或去重丢弃的事件误计。
        SessionMetricsManager.getInstance().recordAccepted(json);
        if ("page_click".equals(resolveEventType(json))) {
            JSONObject payload = json.optJSONObject("payload");
            if (payload != null) {
                PageStayManager.getInstance().onInteraction(payload.optString("page_key", ""));
            }
        }
        SessionBehaviorManager.getInstance().recordAcceptedEvent(json);
        SessionSensorSampler.getInstance().recordAcceptedEvent(json);

        if ("app_session_summary".equals(resolveEventType(json))) {
            persistBatchSynchronously(Collections.singletonList(json));
        } else {
            saveEventToCache(json);
        }
        writeDebugReportEvent(json);

        SessionManager.getInstance().recordActivityForEvent(json);

        OnEventTrackedListener listener = this.trackListener;
        if (listener != null) {
            try {
                listener.onEventTracked(resolveEventType(json), json.toString());
            } catch (Throwable t) {
                SdkLog.e(TAG, "onEventTracked 回调异常", t);
            }
        }

        if (eventQueue.size() >= SdkConfig.AUTO_UPLOAD_THRESHOLD) {
            uploadBatch();
        }
    }

    /**
     * Applies only to ad_impression_sdk events that have a non-blank payload.trace_id. The set
     * lasts one session (the new-session listener clears it) and is bounded by
     * MAX_AD_IMPRESSION_CAPACITY, with the oldest ids evicted first because a LinkedHashSet keeps
     * insertion order.
     */
    private boolean claimSdkImpressionAfterEnqueue(@NonNull JSONObject json) {
        if (!"ad_impression_sdk".equals(resolveEventType(json))) return true;
        JSONObject payload = json.optJSONObject("payload");
        String traceId = payload == null ? "" : payload.optString("trace_id", "").trim();
        if (traceId.isEmpty()) return true;
        synchronized (sdkImpressionLock) {
            if (sdkImpressionTraceIds.contains(traceId)) {
                return false;
            }
            while (sdkImpressionTraceIds.size() >= SdkConfig.MAX_AD_IMPRESSION_CAPACITY) {
                String first = sdkImpressionTraceIds.iterator().next();
                sdkImpressionTraceIds.remove(first);
            }
            sdkImpressionTraceIds.add(traceId);
            return true;
        }
    }

    /**
     * An empty event type is still passed to the whitelist, which decides whether it is allowed.
     */
    private boolean isEventTypeAllowed(@NonNull JSONObject json) {
        String eventType = resolveEventType(json);
        if (!EventTypeConfigManager.getInstance().isEventTypeEnabled(eventType)) {
            SdkLog.d(TAG, "事件类型未启用，跳过: " + eventType);
            return false;
        }
        return true;
    }

    /**
     * The top-level "event" wins; payload.event is used only when the top-level value is missing
     * or empty.
     */
    @NonNull
    private String resolveEventType(@NonNull JSONObject json) {
        String eventType = json.optString("event", "");
        if (eventType.isEmpty()) {
            JSONObject payload = json.optJSONObject("payload");
            if (payload != null) {
                eventType = payload.optString("event", "");
            }
        }
        return eventType;
    }

    /**
     * Only AdImpressionEvent sources are checked; raw JSON or Map events pass through. The manager
     * returns which ids of the comma-separated list have not been reported yet. Example: ad ids
     * "a,b,c" with b already reported gives [a,c]; since 2 < 3, the event is rebuilt with only a
     * and c. An empty list drops the event, and an exception keeps it unchanged.
     */
    @Nullable
    private JSONObject applyAdDedup(@Nullable BaseEvent event, @NonNull JSONObject json) {
        if (!(event instanceof AdImpressionEvent)) return json;
        AdImpressionEvent adEvent = (AdImpressionEvent) event;

        try {
            List<String> idsToReport = AdImpressionManager.getInstance()
                    .checkAndMarkUnreported(adEvent.getAdId(), adEvent.getPageKey());

            if (idsToReport.isEmpty()) {
                SdkLog.d(TAG, "广告展示事件已上报，跳过: " + adEvent.getAdId());
                return null;
            }

            String originalAdId = adEvent.getAdId();
            String[] originalIds = originalAdId != null ? originalAdId.split(",") : new String[0];
            int originalCount = 0;
            for (String id : originalIds) {
                if (!id.trim().isEmpty()) originalCount++;
            }

            if (idsToReport.size() >= originalCount) return json;

            try {
                AdImpressionEvent newEvent = adEvent.withOnlyIds(idsToReport);
                JSONObject newJson = newEvent.toJson();
                SdkLog.d(TAG, "广告展示事件已过滤: 原始" + originalCount + "个ID，只上报" + idsToReport.size() + "个");
                return newJson;
            } catch (JSONException e) {
                SdkLog.e(TAG, "过滤后事件转换为JSON失败", e);
                return null;
            }
        } catch (Exception e) {
            SdkLog.w(TAG, "广告去重检查异常", e);
            return json;
        }
    }

    /**
     * An empty id is always allowed. The putIfAbsent/replace loop makes the claim atomic without a
     * lock: if two threads race on a stale entry, only one replace succeeds and the other loops
     * again. Example: claimed at t=1000; at t=1500 the lower bound is 400 and 1000 > 400, so it is
     * rejected; at t=2200 the bound is 1100, so the entry is replaced and the event accepted.
     */
    private boolean claimEventIdSlot(@NonNull String eventId) {
        if (eventId.isEmpty()) return true;
        long nowMs = System.currentTimeMillis();
        long lowerBound = nowMs - DEDUP_WINDOW_MS;
        Long prev;
        do {
            prev = recentEventIds.putIfAbsent(eventId, nowMs);
            if (prev == null) break;
            if (prev > lowerBound) {
                SdkLog.d(TAG, "重复 event_id，已丢弃: " + eventId);
                return false;
            }
            if (recentEventIds.replace(eventId, prev, nowMs)) break;
        } while (true);
        if (recentEventIds.size() > DEDUP_CLEANUP_THRESHOLD) {
            recentEventIds.entrySet().removeIf(e -> e.getValue() < lowerBound);
        }
        return true;
    }

    /**
     * Starts an async upload of one batch; it returns before sending and does nothing when the
     * queue is empty, no URL is set, or an upload is already running.
     */
    public void flush() {
        uploadBatch();
    }

    /** Debug-only QA hook: close the current session and immediately create the next one. */
    @SuppressWarnings("unused")
    public boolean debugTriggerSessionSummaryForQa() {
        // Ending the session with "forced" runs the session-ending listeners, which produce the
        // summary; initialize then starts the next session.
        if (context == null || !isDebugBuild()) {
            SdkLog.w(TAG, "debugTriggerSessionSummaryForQa 仅支持已初始化的 Debug 宿主");
            return false;
        }
        try {
            SessionManager sessionManager = SessionManager.getInstance();
            sessionManager.endCurrentSession("forced");
            sessionManager.initialize();
            return true;
        } catch (Exception e) {
            SdkLog.w(TAG, "QA 会话汇总触发失败", e);
            return false;
        }
    }

    /** Debug-only QA hook: simulate background timeout, then resume through onAppForeground. */
    @SuppressWarnings("unused")
    public boolean debugTriggerIdleSessionSummaryForQa() {
        // The default gap is 1,860,000 ms, that is 31 minutes.
        return debugTriggerIdleSessionSummaryForQa(1860000L);
    }

    /** Debug-only QA hook: simulate a background wall-clock gap, then resume through onAppForeground. */
    @SuppressWarnings("unused")
    public boolean debugTriggerIdleSessionSummaryForQa(long simulatedBackgroundMs) {
        // Returns true only if resuming actually gave a new sid. flush sends the summary queued by
        // the session change without waiting for the periodic upload.
        if (context == null || !isDebugBuild() || simulatedBackgroundMs <= 0L) {
            SdkLog.w(TAG, "debugTriggerIdleSessionSummaryForQa 仅支持已初始化的 Debug 宿主");
            return false;
        }
        try {
            SessionManager sessionManager = SessionManager.getInstance();
            String oldSid = sessionManager.getSessionId();
            if (!sessionManager.debugSetBackgroundElapsedForQa(simulatedBackgroundMs)) return false;
            sessionManager.onAppForeground();
            flush();
            return !oldSid.equals(sessionManager.getSessionId());
        } catch (Exception e) {
            SdkLog.w(TAG, "QA idle session summary 触发失败", e);
            return false;
        }
    }

    // ==================== 页面路径事件上报方法 ====================

    /** 上报页面导航：首帧回调或超时后上报 app_page_view 与导航事件。 */
    public void trackNavigation(@NonNull String pageKey, @NonNull String pageName) {
        // Reports the page when its first frame is drawn, with PAGE_LOAD_TIMEOUT_MS as a fallback;
        // whichever fires first wins through the AtomicBoolean, and it cancels the other. The
        // referrer is captured before updateCurrentPage replaces the current page. loadTimeMs is
        // the time from this call to the emit, clamped to zero or more.
        PageNameMapper.addMapping(pageKey, pageName);
        PageNameMapper.PageInfo current = PageNameMapper.resolvePage(pageKey, pageName);
        String referrerKey = ActivityLifecycleObserver.getCurrentPageKey();
        String referrerName = PageNameMapper.getPageName(referrerKey);
        long startedAt = System.currentTimeMillis();
        updateCurrentPage(current.pageKey, current.pageName);
        final long generation = ++navigationGeneration;

        try {
            final AtomicBoolean fired = new AtomicBoolean(false);
            final ScheduledFuture<?>[] fallback = new ScheduledFuture<?>[1];
            final Runnable emit = () -> {
                if (!fired.compareAndSet(false, true)) return;
                ScheduledFuture<?> timeout = fallback[0];
                if (timeout != null) timeout.cancel(false);
                if (generation != navigationGeneration) return;
                if (current.pageKey.equals(lastReportedNavigationKey)) return;
                lastReportedNavigationKey = current.pageKey;
                int loadTimeMs = (int) Math.max(0L, System.currentTimeMillis() - startedAt);
                track(new AppPageViewEvent(
                        UserManager.getUserType(),
                        current.pageKey,
                        current.pageName,
                        referrerKey,
                        referrerName,
                        current.pageKey,
                        current.pageName,
                        loadTimeMs,
                        PageStayManager.getInstance().pageInstanceId(current.pageKey),
                        PageStayManager.getInstance().pageEnterTs(current.pageKey),
                        -1,
                        -1,
                        ""));
                track(new NavigationEvent(current.pageKey, current.pageName));
            };
            fallback[0] = scheduledExecutor.schedule(emit, SdkConfig.PAGE_LOAD_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    Choreographer.getInstance().postFrameCallback(frameTimeNanos -> emit.run());
                } catch (Throwable t) {
                    SdkLog.w(TAG, "trackNavigation 无法注册首帧回调，降级立即上报", t);
                    emit.run();
                }
            });
        } catch (Exception e) {
            SdkLog.w(TAG, "trackNavigation 调度失败", e);
        }
    }

    /**
     * 上报页面元素曝光（公开接口）
     */
    public void trackPageItemExposure(@NonNull String itemId, @NonNull String itemType,
                                       @NonNull String itemName, @NonNull String parentItemId,
                                       @NonNull String pageKey, @NonNull String pageName,
                                       @NonNull String referrerPageKey, @NonNull String referrerPageName) {
        // Both the current and the referrer page go through the mapper, so registered names
        // replace the raw ones the caller passed.
        PageNameMapper.PageInfo cur = PageNameMapper.resolvePage(pageKey, pageName);
        PageNameMapper.PageInfo ref = PageNameMapper.resolvePage(referrerPageKey, referrerPageName);
        track(new AppPageItemExposureEvent(itemId, itemType, itemName, parentItemId,
                cur.pageKey, cur.pageName, ref.pageKey, ref.pageName));
    }

    /**
     * 上报页面元素曝光（含推荐追踪字段，推荐项使用）
     */
    @SuppressWarnings("unused")
    public void trackPageItemExposure(@NonNull String itemId, @NonNull String itemType,
                                       @NonNull String itemName, @NonNull String parentItemId,
                                       @NonNull String pageKey, @NonNull String pageName,
                                       @NonNull String referrerPageKey, @NonNull String referrerPageName,
                                       @NonNull String recommendTraceId,
                                       @NonNull String recommendId,
                                       @NonNull String recommendTraceInfo) {
        // Same resolution as the shorter overload, plus the three recommendation trace fields.
        PageNameMapper.PageInfo cur = PageNameMapper.resolvePage(pageKey, pageName);
        PageNameMapper.PageInfo ref = PageNameMapper.resolvePage(referrerPageKey, referrerPageName);
        track(new AppPageItemExposureEvent(itemId, itemType, itemName, parentItemId,
                cur.pageKey, cur.pageName, ref.pageKey, ref.pageName,
                recommendTraceId, recommendId, recommendTraceInfo));
    }

    /**
     * 上报页面元素点击（公开接口）
     */
    public void trackPageItemClick(@NonNull String itemId, @NonNull String itemType,
                                    @NonNull String itemName, @NonNull String parentItemId,
                                    int position, @NonNull String pageKey, @NonNull String pageName) {
        // Only the current page is resolved; clicks carry no referrer.
        PageNameMapper.PageInfo page = PageNameMapper.resolvePage(pageKey, pageName);
        track(new AppPageItemClickEvent(itemId, itemType, itemName, parentItemId,
                position, page.pageKey, page.pageName));
    }

    /**
     * 上报页面元素点击（含推荐追踪字段，推荐项使用）
     */
    public void trackPageItemClick(@NonNull String itemId, @NonNull String itemType,
                                    @NonNull String itemName, @NonNull String parentItemId,
                                    int position, @NonNull String pageKey, @NonNull String pageName,
                                    @NonNull String recommendTraceId,
                                    @NonNull String recommendId,
                                    @NonNull String recommendTraceInfo) {
        // Same as the shorter overload, plus the recommendation trace fields.
        PageNameMapper.PageInfo page = PageNameMapper.resolvePage(pageKey, pageName);
        track(new AppPageItemClickEvent(itemId, itemType, itemName, parentItemId,
                position, page.pageKey, page.pageName, recommendTraceId, recommendId, recommendTraceInfo));
    }

    /**
     * Calling from another thread only logs a warning; the report still goes ahead on that thread.
     */
    @SuppressWarnings("unused")
    public void onFragmentVisible(@NonNull Fragment fragment) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            SdkLog.w(TAG, "onFragmentVisible() 应在主线程调用，当前线程: " + Thread.currentThread().getName());
        }
        FragmentTracker.reportFragmentVisible(fragment);
    }

    /**
     * 手动上报 Tab 切换
     * 适用于 ViewPager + Fragment 通过 setUserVisibleHint() 控制可见性的场景。
     * setUserVisibleHint(true) 时调用此方法；setUserVisibleHint(false) 时不调用。
     *
     * @param fragment 可见性发生变化的 Fragment（为 null 时忽略）
     */
    @SuppressWarnings("unused")
    public void trackTabSwitch(@Nullable Fragment fragment) {
        // A null fragment is ignored; calling from another thread logs a warning but still
        // reports.
        if (fragment == null) {
            return;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            SdkLog.w(TAG, "trackTabSwitch() 应在主线程调用，当前线程: " + Thread.currentThread().getName());
        }
        FragmentTracker.reportTabSwitch(fragment);
    }

    /**
     * 设置 SDK 日志输出开关。
     */
    @SuppressWarnings("unused")
    public static void setLoggingEnabled(boolean enabled) {
        // Static, so logging can be switched before init.
        SdkLog.setEnabled(enabled);
    }

    // ==================== 自动上报 ====================

    private void startPeriodicUpload() {
        // 安全取消旧任务
        if (uploadTask != null) {
            // Cancels the old schedule so a repeated init does not leave two periodic uploads
            // running.
            uploadTask.cancel(false);
        }

        // A fixed delay means the next run is timed from the end of the previous one, so runs
        // never overlap on the scheduler.
        uploadTask = scheduledExecutor.scheduleWithFixedDelay(
                this::uploadBatch,
                SdkConfig.UPLOAD_INTERVAL_SECONDS,
                SdkConfig.UPLOAD_INTERVAL_SECONDS,
                TimeUnit.SECONDS
        );
    }

    /**
     * Skips the summary if one was already sent for the current sid. The end time comes from
     * SessionManager for the given reason, and the metrics snapshot is taken at that time.
     */
    private void trackSessionSummary(@NonNull String reason) {
        try {
            String sid = SessionManager.getInstance().getSessionId();
            if (sid.equals(lastSessionSummarySid)) return;
            lastSessionSummarySid = sid;
            long endTs = SessionManager.getInstance().getSessionEndTimeForReason(reason);
            track(new AppSessionSummaryEvent(
                    SessionMetricsManager.getInstance().snapshot(endTs), reason));
        } catch (Exception e) {
            SdkLog.w(TAG, "会话汇总上报失败", e);
        }
    }

    /**
     * The isUploading check outside the lock lets most calls skip locking; the second check under
     * the lock stops two callers from both starting a worker. The flag is cleared in the worker's
     * finally block, or right away if submitting the task throws.
     */
    private void uploadBatch() {
        Runnable hook = uploadBatchHook;
        if (hook != null) hook.run();
        if (eventQueue.isEmpty() || reportUrl == null) return;

        if (isUploading) {
            SdkLog.d(TAG, "正在上报中，跳过本次调用");
            return;
        }

        uploadLock.lock();
        try {
            // 双重检查
            if (eventQueue.isEmpty() || reportUrl == null || isUploading) return;

            isUploading = true;
            try {
                executorService.execute(() -> {
                    try {
                        performBatchUpload();
                    } finally {
                        isUploading = false;
                    }
                });
            } catch (Exception e) {
                isUploading = false;
                SdkLog.w(TAG, "uploadBatch 提交失败", e);
            }
        } finally {
            uploadLock.unlock();
        }
    }

    /**
     * Takes one batch per call; whatever is left waits for the next trigger.
     */
    private void performBatchUpload() {
        List<JSONObject> events = drainBatch();
        if (events == null || events.isEmpty()) return;

        sendBatch(events);
    }

    /**
     * Batches over 5 MiB are split in half recursively; example: 100 events become 50+50, and each
     * half is checked again. Before the POST, the batch is fsync'd into the cache and its ids
     * written as in flight. A 200 counts only if the tombstone write also succeeds; anything else
     * keeps the events queued and schedules a retry. The in-flight mark is always cleared.
     */
    private void sendBatch(@NonNull List<JSONObject> eventsToReport) {
        String url = reportUrl;
        if (url == null) {
            SdkLog.w(TAG, "reportUrl 为空，放弃本次上报");
            return;
        }
        for (JSONObject event : eventsToReport) {
            applyEventSignatureIfNeeded(event);
        }
        String body = encodeBatch(eventsToReport);

        // 检查批次大小
        if (body.getBytes(StandardCharsets.UTF_8).length > SdkConfig.MAX_JSON_SIZE) {
            if (eventsToReport.size() > 1) {
                int mid = eventsToReport.size() / 2;
                SdkLog.d(TAG, "批次过大，拆分为两部分分别发送");
                sendBatch(new ArrayList<>(eventsToReport.subList(0, mid)));
                sendBatch(new ArrayList<>(eventsToReport.subList(mid, eventsToReport.size())));
            } else {
                SdkLog.w(TAG, "单条事件超过大小限制（5242880 bytes），已丢弃");
                for (JSONObject json : eventsToReport) {
                    String eid = json.optString("event_id", "");
                    if (!eid.isEmpty()) recentEventIds.remove(eid);
                }
            }
            return;
        }

        long requestId = 0L;
        try {
            persistBatchSynchronously(eventsToReport);
            writeInFlightEventIds(eventsToReport);
            SdkLog.d(TAG, "上报请求 url=" + url + " count=" + eventsToReport.size());
            RequestBody requestBody = RequestBody.create(mediaType, body);
            Request request = new Request.Builder().url(url).post(requestBody).build();
            requestId = ReportHttpLogger.request(request, body);
            Response response = client.newCall(request).execute();
            try {
                ReportHttpLogger.response(requestId, response);
                if (response.code() == 200) {
                    recordUploadResult(true, null);
                    resetBackoff();
                    if (removeEventsFromCache(eventsToReport)) {
                        removeEventsFromMemory(eventsToReport);
                        SdkLog.d(TAG, "上报成功: " + eventsToReport.size() + " 条");
                    } else {
                        SdkLog.w(TAG, "HTTP 200 后 tombstone 写入失败，保留事件重试");
                        handleUploadFailure(eventsToReport);
                    }
                } else {
                    SdkLog.w(TAG, "上报失败: " + response.code());
                    recordUploadResult(false, "HTTP " + response.code());
                    handleUploadFailure(eventsToReport);
                }
            } finally {
                response.close();
            }
        } catch (Exception e) {
            ReportHttpLogger.failure(requestId, e);
            SdkLog.e(TAG, "上报异常", e);
            recordUploadResult(false, e.getMessage());
            handleUploadFailure(eventsToReport);
        } finally {
            clearInFlightEventIds();
        }
    }

    /**
     * Reads up to MAX_BATCH_SIZE events from the head of the queue without removing them;
     * removeEventsFromMemory takes them out only after the upload succeeds.
     */
    @Nullable
    private List<JSONObject> drainBatch() {
        int batchSize = Math.min(eventQueue.size(), SdkConfig.MAX_BATCH_SIZE);
        if (batchSize <= 0) return null;

        List<JSONObject> events = new ArrayList<>();
        Iterator<JSONObject> it = eventQueue.iterator();
        while (it.hasNext() && events.size() < batchSize) {
            events.add(it.next());
        }
        return events;
    }

    /**
     * The request body is a plain JSON array of the event objects, in queue order.
     */
    @NonNull
    private String encodeBatch(@NonNull List<JSONObject> events) {
        JSONArray eventArray = new JSONArray();
        for (JSONObject json : events) {
            eventArray.put(json);
        }
        return eventArray.toString();
    }

    /**
     * Raises the backoff level, then replaces any pending retry with one at the new delay, so
     * there is never more than one retry pending.
     */
    private void handleUploadFailure(@NonNull List<JSONObject> failedEvents) {
        try {
            backoffLevel = Math.min(backoffLevel + 1, SdkConfig.MAX_BACKOFF_LEVEL);
            long delay = calculateBackoffDelay();

            if (retryTask != null) {
                retryTask.cancel(false);
            }
            retryTask = scheduledExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    SdkLog.d(TAG, "指数退避重试 (延迟 " + delay + "s)");
                    uploadBatch();
                }
            }, delay, TimeUnit.SECONDS);
        } catch (Exception e) {
            SdkLog.e(TAG, "处理上报失败异常", e);
        }
    }

    /**
     * Delay is BASE_RETRY_DELAY_SECONDS × 2^level, capped at MAX_RETRY_DELAY_SECONDS; example:
     * level 3 gives 8 × base.
     */
    private long calculateBackoffDelay() {
        long delay = SdkConfig.BASE_RETRY_DELAY_SECONDS * (1L << backoffLevel);
        return Math.min(delay, SdkConfig.MAX_RETRY_DELAY_SECONDS);
    }

    /**
     * The pending retry is cancelled only when the level is above zero.
     */
    private void resetBackoff() {
        if (backoffLevel > 0) {
            backoffLevel = 0;
            if (retryTask != null) {
                retryTask.cancel(false);
                retryTask = null;
            }
        }
    }

    /**
     * A failure without a message is stored as "未知", so the debug step always has text to show.
     */
    private void recordUploadResult(boolean success, @Nullable String error) {
        lastUploadTimeMs = System.currentTimeMillis();
        lastUploadSucceeded = success;
        lastUploadError = success ? null : (error == null || error.isEmpty() ? "未知" : error);
    }

    // ==================== 持久化缓存 ====================

    private void initPersistence(@NonNull Context context) {
        // All files live in the app's private files directory. The debug event log exists only in
        // debuggable builds with ENABLE_DEBUG_REPORT_LOG set. On any failure every file reference
        // is nulled, which turns persistence off.
        try {
            File dir = new File(context.getFilesDir(), "analytics_cache");
            if (!dir.exists()) dir.mkdirs();
            cacheFile = new File(dir, SdkConfig.CACHE_FILE_NAME);
            inFlightFile = new File(dir, SdkConfig.INFLIGHT_EVENT_IDS_FILE_NAME);
            tombstoneFile = new File(dir, SdkConfig.TOMBSTONE_FILE_NAME);
            debugReportEventFile = isDebugBuild() && SdkConfig.ENABLE_DEBUG_REPORT_LOG
                    ? new File(dir, SdkConfig.DEBUG_REPORT_EVENTS_FILE_NAME)
                    : null;
        } catch (Exception e) {
            SdkLog.e(TAG, "持久化初始化失败", e);
            cacheFile = null;
            inFlightFile = null;
            tombstoneFile = null;
            debugReportEventFile = null;
        }
    }

    /**
     * The append runs on the executor under cacheLock, then the cache is trimmed; the Future lets
     * a caller wait for it, and null means persistence is off or the executor is shut down.
     */
    @Nullable
    private Future<?> saveEventToCache(@NonNull JSONObject json) {
        if (cacheFile == null) return null;

        try {
            return executorService.submit(() -> {
                cacheLock.lock();
                try {
                    appendPendingEventLocked(json, false);
                    trimCacheLocked();
                } catch (Exception e) {
                    SdkLog.e(TAG, "缓存写入失败", e);
                } finally {
                    cacheLock.unlock();
                }
            });
        } catch (Exception e) {
            SdkLog.w(TAG, "saveEventToCache 提交失败（executor 已关闭）", e);
            return null;
        }
    }

    /**
     * Runs on the caller's thread with fsync on every line, so the batch is on disk before the
     * HTTP call. Ids already in the file or already acknowledged are skipped, and ids added in
     * this loop go into the set, so duplicates within the batch are written once.
     */
    private void persistBatchSynchronously(@Nullable List<JSONObject> batch) {
        if (cacheFile == null || batch == null || batch.isEmpty()) return;
        
        cacheLock.lock();
        try {
            Set<String> existingIds = readCacheEventIdsLocked();
            for (JSONObject event : batch) {
                String eventId = event.optString("event_id", "");
                if (!eventId.isEmpty()
                        && (existingIds.contains(eventId) || acknowledgedCacheEventIds.contains(eventId))) {
                    continue;
                }
                appendCacheLine(event.toString(), true);
                if (!eventId.isEmpty()) {
                    existingIds.add(eventId);
                }
            }
            trimCacheLocked();
        } catch (Exception e) {
            SdkLog.w(TAG, "发送前缓存同步失败", e);
        } finally {
            cacheLock.unlock();
        }
    }

    /**
     * Appends one newline-terminated JSON line; with sync set, the data is forced to the storage
     * device before returning.
     */
    private void appendCacheLine(@NonNull String json, boolean sync) throws IOException {
        if (cacheFile == null) return;
        try (FileOutputStream fos = new FileOutputStream(cacheFile, true)) {
            fos.write((json + "\n").getBytes(StandardCharsets.UTF_8));
            if (sync) {
                fos.getFD().sync();
            }
        }
    }

    /**
     * Reads the whole cache on every call; unparsable lines are skipped and do not add an id.
     */
    @NonNull
    private Set<String> readCacheEventIdsLocked() throws IOException {
        Set<String> result = new HashSet<>();
        if (cacheFile == null || !cacheFile.exists()) return result;
        for (String line : readLines(cacheFile)) {
            try {
                String eventId = new JSONObject(line).optString("event_id", "");
                if (!eventId.isEmpty()) {
                    result.add(eventId);
                }
            } catch (Exception ignored) {
                // Leave damaged lines to the parser, which logs and skips them.
            }
        }
        return result;
    }

    /**
     * Skips ids that are already acknowledged or already in the file, so an async append that runs
     * after the upload succeeded cannot bring back an event that was already sent.
     */
    private void appendPendingEventLocked(@Nullable JSONObject json, boolean sync) throws IOException {
        if (json == null) return;
        String eventId = json.optString("event_id", "");
        if (!eventId.isEmpty()
                && (acknowledgedCacheEventIds.contains(eventId)
                || readCacheEventIdsLocked().contains(eventId))) {
            return;
        }
        appendCacheLine(json.toString(), sync);
    }

    /**
     * Runs on the executor under cacheLock, the same lock as the cache writes; it only appends and
     * is never trimmed here.
     */
    private void writeDebugReportEvent(@Nullable JSONObject json) {
        File eventFile = debugReportEventFile;
        if (eventFile == null || json == null) return;
        try {
            executorService.execute(() -> {
                cacheLock.lock();
                try (FileWriter writer = new FileWriter(eventFile, true)) {
                    writer.append(json.toString()).append('\n');
                } catch (Exception e) {
                    SdkLog.w(TAG, "Debug 事件取证文件写入失败", e);
                } finally {
                    cacheLock.unlock();
                }
            });
        } catch (Exception e) {
            SdkLog.w(TAG, "Debug 事件取证任务提交失败", e);
        }
    }

    /**
     * Returns the path of the debug-only raw event evidence file, or null when it is not enabled.
     */
    @Nullable
    @SuppressWarnings("unused")
    public String getDebugReportEventLogPath() {
        File eventFile = debugReportEventFile;
        return eventFile == null ? null : eventFile.getAbsolutePath();
    }

    /**
     * With no cache file, nothing is recovered and cacheLoaded is set at once. Otherwise, parsing
     * and refilling run on the executor under cacheLock, and cacheLoaded is set in finally
     * whatever the outcome.
     */
    private void loadCachedEvents() {
        if (cacheFile == null || !cacheFile.exists()) {
            cacheLoaded = true;
            return;
        }

        try {
            executorService.execute(() -> {
                cacheLock.lock();
                try {
                    List<JSONObject> deduped = parseAndDeduplicateCache(cacheFile);
                    if (!deduped.isEmpty()) {
                        int recovered = fillQueueFromRecovered(deduped);
                        SdkLog.d(TAG, "从缓存恢复 " + recovered + " 条事件");
                    }
                } catch (Exception e) {
                    SdkLog.e(TAG, "缓存加载失败", e);
                } finally {
                    cacheLock.unlock();
                    cacheLoaded = true;
                }
            });
        } catch (Exception e) {
            cacheLoaded = true;
            SdkLog.w(TAG, "loadCachedEvents 提交失败（executor 已关闭）", e);
        }
    }

    /**
     * Only the last MAX_CACHE_LINES lines are read, and at most MAX_QUEUE_SIZE events are kept.
     * Tombstoned ids are skipped, and for a repeated id only the first occurrence is kept. The
     * in-flight marker is read and deleted before replay.
     */
    @NonNull
    private List<JSONObject> parseAndDeduplicateCache(@NonNull File cacheFile) throws IOException {
        List<JSONObject> deduped = new ArrayList<>();
        Set<String> seenIds = new LinkedHashSet<>();
        Set<String> tombstoneIds = readTombstoneIdsLocked();
        readInFlightEventIdsAndClear();
        List<String> lines = readLines(cacheFile);

        int startIdx = Math.max(0, lines.size() - SdkConfig.MAX_CACHE_LINES);
        for (int i = startIdx; i < lines.size() && deduped.size() < SdkConfig.MAX_QUEUE_SIZE; i++) {
            String line = lines.get(i);
            if (line.trim().isEmpty()) continue;

            try {
                JSONObject json = new JSONObject(line);
                String eid = json.optString("event_id", "");

                if (!eid.isEmpty() && tombstoneIds.contains(eid)) continue;

                if (!eid.isEmpty() && !seenIds.add(eid)) {
                    SdkLog.d(TAG, "缓存去重: 跳过重复 event_id=" + eid);
                    continue;
                }

                deduped.add(json);
            } catch (Exception e) {
                SdkLog.w(TAG, "缓存行解析失败，跳过");
            }
        }
        return deduped;
    }

    /**
     * Overwrites the marker with the ids of the batch now being sent, one per line; ids that are
     * empty are not written.
     */
    private void writeInFlightEventIds(@Nullable List<JSONObject> batch) {
        if (inFlightFile == null || batch == null || batch.isEmpty()) return;
        cacheLock.lock();
        try (FileWriter writer = new FileWriter(inFlightFile, false)) {
            for (JSONObject event : batch) {
                String eventId = event.optString("event_id", "");
                if (!eventId.isEmpty()) writer.append(eventId).append('\n');
            }
        } catch (Exception e) {
            SdkLog.w(TAG, "写入 in-flight 标记失败", e);
        } finally {
            cacheLock.unlock();
        }
    }

    /**
     * Called from sendBatch's finally block, so the marker is removed after both success and
     * failure.
     */
    private void clearInFlightEventIds() {
        if (inFlightFile == null) return;
        cacheLock.lock();
        try {
            if (inFlightFile.exists() && !inFlightFile.delete()) {
                SdkLog.w(TAG, "清除 in-flight 标记失败");
            }
        } catch (Exception e) {
            SdkLog.w(TAG, "清除 in-flight 标记异常", e);
        } finally {
            cacheLock.unlock();
        }
    }

    /**
     * Deletes the marker after reading it, so the same ids are not read again at the next start.
     */
    @NonNull
    private Set<String> readInFlightEventIdsAndClear() {
        Set<String> result = new HashSet<>();
        if (inFlightFile == null || !inFlightFile.exists()) return result;
        try {
            for (String line : readLines(inFlightFile)) {
                String eventId = line == null ? "" : line.trim();
                if (!eventId.isEmpty()) result.add(eventId);
            }
            if (!inFlightFile.delete()) {
                SdkLog.w(TAG, "消费 in-flight 标记后删除失败");
            }
        } catch (Exception e) {
            SdkLog.w(TAG, "读取 in-flight 标记失败", e);
        }
        return result;
    }

    /**
     * Adds no more than the space left, since init may already have queued events, and skips an
     * event whose id is still queued from an earlier init. It also records each id in the dedup
     * map, so the same id tracked again within the window is dropped.
     */
    private int fillQueueFromRecovered(@NonNull List<JSONObject> deduped) {
        int remainingCapacity = SdkConfig.MAX_QUEUE_SIZE - eventQueue.size();
        Set<String> queuedIds = new HashSet<>();
        for (JSONObject queued : eventQueue) queuedIds.add(queued.optString("event_id", ""));
        int toAdd = 0;
        for (int i = 0; i < deduped.size() && toAdd < remainingCapacity; i++) {
            JSONObject json = deduped.get(i);
            String eid = json.optString("event_id", "");
            if (!eid.isEmpty() && !queuedIds.add(eid)) continue;
            eventQueue.offer(json);
            toAdd++;
            if (!eid.isEmpty()) {
                recentEventIds.put(eid, System.currentTimeMillis());
            }
        }
        return toAdd;
    }

    /**
     * Reads with the platform default charset, line by line, with line endings removed.
     */
    @NonNull
    private List<String> readLines(@NonNull File file) throws IOException {
        List<String> lines = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = br.readLine()) != null) {
                lines.add(line);
            }
        }
        return lines;
    }

    /**
     * Appends the acknowledged ids to the tombstone file with fsync and returns false if that
     * write fails, so sendBatch keeps the events for a retry. Only ids of 1 to 32 alphanumeric
     * characters are written. Without a tombstone file it returns true only when persistence is
     * off entirely. Once the tombstone count reaches TOMBSTONE_COMPACTION_THRESHOLD, compaction is
     * queued, or run right away if the executor refuses it.
     */
    private boolean removeEventsFromCache(@Nullable List<JSONObject> reportedEvents) {
        if (reportedEvents == null || reportedEvents.isEmpty()) return true;
        if (tombstoneFile == null) return cacheFile == null;

        cacheLock.lock();
        try (FileOutputStream fos = new FileOutputStream(tombstoneFile, true)) {
            int appended = 0;
            for (JSONObject json : reportedEvents) {
                String eventId = json.optString("event_id", "");
                if (eventId.isEmpty() || !eventId.matches("^[A-Za-z0-9]{1,32}$")) continue;
                String line = eventId + "\n";
                fos.write(line.getBytes(StandardCharsets.UTF_8));
                appended++;
            }
            if (appended > 0) {
                fos.getFD().sync();
            }
            rememberAcknowledgedCacheIdsLocked(reportedEvents);
            if (readTombstoneIdsLocked().size() >= SdkConfig.TOMBSTONE_COMPACTION_THRESHOLD) {
                try {
                    executorService.execute(this::compactCache);
                } catch (Exception ignored) {
                    compactCache();
                }
            }
            return true;
        } catch (Exception e) {
            SdkLog.w(TAG, "tombstone 写入失败", e);
            return false;
        } finally {
            cacheLock.unlock();
        }
    }

    /**
     * Keeps insertion order, and evicts the oldest ids once the set holds more than 10000.
     */
    private void rememberAcknowledgedCacheIdsLocked(@NonNull List<JSONObject> reportedEvents) {
        for (JSONObject json : reportedEvents) {
            String eventId = json.optString("event_id", "");
            if (eventId.isEmpty()) continue;
            acknowledgedCacheEventIds.add(eventId);
            while (acknowledgedCacheEventIds.size() > ACKNOWLEDGED_CACHE_ID_CAPACITY) {
                String oldest = acknowledgedCacheEventIds.iterator().next();
                acknowledgedCacheEventIds.remove(oldest);
            }
        }
    }

    /**
     * Removes queued events by id; events without an id are never removed here.
     */
    private void removeEventsFromMemory(@NonNull List<JSONObject> reportedEvents) {
        Set<String> reportedIds = new HashSet<>();
        for (JSONObject json : reportedEvents) {
            String eid = json.optString("event_id", "");
            if (!eid.isEmpty()) reportedIds.add(eid);
        }
        if (!reportedIds.isEmpty()) {
            eventQueue.removeIf(json -> reportedIds.contains(json.optString("event_id", "")));
        }
    }

    /**
     * Blank lines are ignored; the whole file is read on every call.
     */
    private Set<String> readTombstoneIdsLocked() throws IOException {
        Set<String> result = new HashSet<>();
        if (tombstoneFile == null || !tombstoneFile.exists()) return result;
        for (String line : readLines(tombstoneFile)) {
            String id = line.trim();
            if (!id.isEmpty()) result.add(id);
        }
        return result;
    }

    /**
     * Rewrites the cache without tombstoned lines and keeps lines it cannot parse, then empties
     * the tombstone file. The cache goes first: if the work stops between the two writes, the
     * tombstones are still there to filter those ids at the next load.
     */
    private void compactCache() {
        cacheLock.lock();
        try {
            Set<String> tombstoneIds = readTombstoneIdsLocked();
            if (cacheFile != null && cacheFile.exists() && !tombstoneIds.isEmpty()) {
                List<String> retained = new ArrayList<>();
                for (String line : readLines(cacheFile)) {
                    try {
                        String eventId = new JSONObject(line).optString("event_id", "");
                        if (!tombstoneIds.contains(eventId)) retained.add(line);
                    } catch (Exception ignored) {
                        retained.add(line);
                    }
                }
                writeLinesAtomically(cacheFile, retained);
            }
            if (tombstoneFile != null && tombstoneFile.exists()) {
                writeLinesAtomically(tombstoneFile, new ArrayList<>());
            }
        } catch (Exception e) {
            SdkLog.w(TAG, "缓存压缩失败", e);
        } finally {
            cacheLock.unlock();
        }
    }

    /**
     * Does nothing while the file is within both the line limit and the byte limit. Otherwise it
     * drops tombstoned and unparsable lines, then removes the oldest lines from the front until
     * both limits hold, and rewrites the file.
     */
    private void trimCacheLocked() throws IOException {
        if (cacheFile == null || !cacheFile.exists()) return;
        List<String> lines = readLines(cacheFile);
        if (lines.size() <= SdkConfig.MAX_CACHE_LINES
                && cacheFile.length() <= SdkConfig.MAX_CACHE_BYTES) return;

        Set<String> tombstoneIds = readTombstoneIdsLocked();
        List<String> retained = new ArrayList<>();
        for (String line : lines) {
            try {
                String eventId = new JSONObject(line).optString("event_id", "");
                if (!tombstoneIds.contains(eventId)) retained.add(line);
            } catch (Exception ignored) {
                // Damaged lines are dropped while trimming.
            }
        }
        while (retained.size() > SdkConfig.MAX_CACHE_LINES) retained.remove(0);
        while (!retained.isEmpty() && byteLength(retained) > SdkConfig.MAX_CACHE_BYTES) {
            retained.remove(0);
        }
        writeLinesAtomically(cacheFile, retained);
    }

    /**
     * Counts UTF-8 bytes plus one newline per line, which matches how appendCacheLine writes them.
     */
    private long byteLength(@NonNull List<String> lines) {
        long result = 0;
        for (String line : lines) {
            result += line.getBytes(StandardCharsets.UTF_8).length + 1;
        }
        return result;
    }

    /**
     * Writes a .tmp file next to the target, fsyncs it, then renames it over the target. If the
     * rename fails, the bytes are copied into the target, fsync'd, and the temp file is deleted.
     */
    private void writeLinesAtomically(@NonNull File target, @NonNull List<String> lines) throws IOException {
        File temp = new File(target.getParentFile(), target.getName() + ".tmp");
        try (FileOutputStream fos = new FileOutputStream(temp, false)) {
            for (String line : lines) {
                fos.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            }
            fos.getFD().sync();
        }
        if (!temp.renameTo(target)) {
            try (FileInputStream in = new FileInputStream(temp);
                 FileOutputStream out = new FileOutputStream(target, false)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
                out.getFD().sync();
            }
            temp.delete();
        }
    }

    // ==================== 资源释放 ====================

    /**
     * 释放所有资源
     *
     * dispose() 不清空缓存文件，仅结束会话、释放 HTTP/线程/观察者
     */
    public void dispose() {
        // Raising the generation stops any init callbacks still pending. The session is ended and
        // flushed before the pools shut down, so those tasks are already submitted, and shutdown
        // still runs tasks that were already submitted. On the main thread the pools are stopped
        // at once with shutdownNow instead of waiting up to 3 seconds each. Cache files are left
        // on disk for the next init to recover.
        try {
            initGeneration += 1L;
            // 1. 结束会话并上报
            SessionManager.getInstance().endCurrentSession("app_exit");
            flush();

            // 2. 取消所有定时任务
            if (uploadTask != null) uploadTask.cancel(false);
            if (retryTask != null) retryTask.cancel(false);

            // 3. 关闭线程池（优雅关闭 + 超时），主线程 dispose 时不做 3 秒阻塞等待
            scheduledExecutor.shutdown();
            executorService.shutdown();

            boolean isMainThread = Looper.myLooper() == Looper.getMainLooper();
            try {
                if (!isMainThread) {
                    if (!scheduledExecutor.awaitTermination(3, TimeUnit.SECONDS)) {
                        scheduledExecutor.shutdownNow();
                    }
                    if (!executorService.awaitTermination(3, TimeUnit.SECONDS)) {
                        executorService.shutdownNow();
                    }
                } else {
                    scheduledExecutor.shutdownNow();
                    executorService.shutdownNow();
                }
            } catch (InterruptedException e) {
                scheduledExecutor.shutdownNow();
                executorService.shutdownNow();
                Thread.currentThread().interrupt();
            }

            domainManager.shutdown();

            // 4. 关闭 OkHttp 连接池
            client.connectionPool().evictAll();

            // 5. 取消注册观察者
            if (context instanceof Application && activityLifecycleObserver != null) {
                Application app = (Application) context;
                app.unregisterActivityLifecycleCallbacks(activityLifecycleObserver);
                activityLifecycleObserver = null;
            }
            if (context instanceof Application && globalClickTracker != null) {
                Application app = (Application) context;
                app.unregisterActivityLifecycleCallbacks(globalClickTracker);
                globalClickTracker = null;
            }
            if (context instanceof Application && appLifecycleTracker != null) {
                Application app = (Application) context;
                app.unregisterActivityLifecycleCallbacks(appLifecycleTracker);
                appLifecycleTracker = null;
            }
            networkStateMonitor.stop();
            SessionSensorSampler.getInstance().dispose();
            if (context instanceof Application) {
                FragmentTracker.disable((Application) context);
            }

            trackListener = null;
        } catch (Exception e) {
            SdkLog.e(TAG, "dispose() 发生异常", e);
        }
    }

    /**
     * SDK 事件监听接口
     */
    public interface OnEventTrackedListener {
        /**
         * Called on the thread that tracked the event, with the resolved event type and the final
         * serialized JSON, after any signing.
         */
        void onEventTracked(@NonNull String eventType, @NonNull String eventJson);
    }
}
