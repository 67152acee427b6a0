/*
 * Holds process-wide SDK limits, timeouts and cache file names as public static fields. The
 * tunable ones are volatile, so a value written on one thread is visible to readers on other
 * threads. A Builder collects optional overrides in nullable wrappers. apply then writes only
 * those that were set and pass their range check, leaving every other field at its current value.
 * File names, size caps and a few other values are final and cannot be overridden.
 */
package com.drarelia.analyticssdk.config;

public class SdkConfig {
    private SdkConfig() {}

    /**
     * These defaults are public and mutable; in this file only Builder.apply writes them, but any
     * code may assign them directly.
     */
    public static volatile int MAX_QUEUE_SIZE = 5000;
    public static volatile int AUTO_UPLOAD_THRESHOLD = 10;
    public static volatile int MAX_BATCH_SIZE = 500;
    public static volatile long UPLOAD_INTERVAL_SECONDS = 5L;
    /**
     * Final, so unlike the neighbouring timeouts it has no Builder setter and never changes.
     */
    public static final long SPEED_TEST_TIMEOUT_SECONDS = 5L;
    public static volatile long CLICK_THROTTLE_DURATION_MS = 300L;
    public static volatile long CONNECTION_TIMEOUT_SECONDS = 10L;
    public static volatile long READ_TIMEOUT_SECONDS = 30L;
    public static volatile long WRITE_TIMEOUT_SECONDS = 10L;
    public static volatile int MAX_BACKOFF_LEVEL = 5;
    public static volatile long BASE_RETRY_DELAY_SECONDS = 2L;
    public static volatile long MAX_RETRY_DELAY_SECONDS = 60L;
    public static volatile long PAGE_LOAD_TIMEOUT_MS = 5000L;

    /**
     * File names are constants with no Builder setter.
     */
    public static final String CACHE_FILE_NAME = "data_plus_events_cache.jsonl";
    public static final String EVENT_TYPE_CONFIG_CACHE_FILE_NAME = "analytics_event_types_config.json";
    public static final String DOMAIN_CACHE_FILE_NAME = "data_plus_domains_cache.json";
    public static final String FINGERPRINT_FILE_NAME = "analytics_fingerprint.txt";
    public static final String INFLIGHT_EVENT_IDS_FILE_NAME = "data_plus_events_inflight.txt";
    public static final String TOMBSTONE_FILE_NAME = "data_plus_events_tombstone.txt";

    public static final String DEBUG_REPORT_EVENTS_FILE_NAME = "data_plus_report_events_debug.jsonl";
    /**
     * 是否启用上报事件落盘调试，默认关闭。
     */
    public static volatile boolean ENABLE_DEBUG_REPORT_LOG = false;

    public static final String DEVICE_ID_PREFS_NAME = "data_plus_analytics_sdk";
    public static final String DEVICE_ID_PREFS_KEY = "generated_device_id";

    public static final long EVENT_ID_DEDUP_WINDOW_MS = 1100L;
    /**
     * Byte caps: 5 * 1024 * 1024 = 5,242,880 for a JSON payload and 300 * 1024 = 307,200 for a
     * single event; both final.
     */
    public static final long MAX_JSON_SIZE = 5L * 1024L * 1024L;
    public static final long MAX_SINGLE_EVENT_SIZE = 300L * 1024L;
    /**
     * Cache caps are settable through maxCacheLines and maxCacheBytes; the byte default is 2 *
     * 1024 * 1024 = 2,097,152.
     */
    public static volatile int MAX_CACHE_LINES = 2000;
    public static volatile long MAX_CACHE_BYTES = 2L * 1024L * 1024L;
    /**
     * Volatile but without a Builder setter, so it changes only by direct assignment.
     */
    public static volatile int TOMBSTONE_COMPACTION_THRESHOLD = 200;
    public static volatile int MAX_AD_IMPRESSION_CAPACITY = 10000;
    public static volatile int MAX_PAGE_STACK_SIZE = 100;

    public static final String DECRYPT_KEY = "YOUR_DECRYPT_KEY";

    /**
     * Each call returns a new Builder with every override unset, so settings never carry over
     * between builders.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Boxed fields let null mean "not set"; setters only store the value, and nothing is checked
     * until apply.
     */
    public static final class Builder {
        private Integer queue;
        private Integer batch;
        private Integer threshold;
        private Long uploadSeconds;
        private Long retrySeconds;
        private Long maxRetrySeconds;
        private Long clickThrottleMs;
        private Long connectionSeconds;
        private Long readSeconds;
        private Long writeSeconds;
        private Integer cacheLines;
        private Long cacheBytes;
        private Integer adCapacity;
        private Integer maxBackoffLevel;
        private Integer pageStack;
        private Long pageLoadTimeoutMs;
        private Boolean debugReportLog;

        public Builder maxQueueSize(int value) { queue = value; return this; }
        public Builder maxBatchSize(int value) { batch = value; return this; }
        public Builder autoUploadThreshold(int value) { threshold = value; return this; }
        public Builder uploadIntervalSeconds(long value) { uploadSeconds = value; return this; }
        public Builder clickThrottleDurationMs(long value) { clickThrottleMs = value; return this; }
        public Builder maxCacheLines(int value) { cacheLines = value; return this; }
        public Builder maxCacheBytes(long value) { cacheBytes = value; return this; }
        public Builder maxAdImpressionCapacity(int value) { adCapacity = value; return this; }
        public Builder baseRetryDelaySeconds(long value) { retrySeconds = value; return this; }
        public Builder maxRetryDelaySeconds(long value) { maxRetrySeconds = value; return this; }
        public Builder maxBackoffLevel(int value) { maxBackoffLevel = value; return this; }
        /** 设置连接超时；未单独设置写超时时同时作为写超时。 */
        public Builder connectionTimeoutSeconds(long value) { connectionSeconds = value; return this; }
        public Builder readTimeoutSeconds(long value) { readSeconds = value; return this; }
        public Builder writeTimeoutSeconds(long value) { writeSeconds = value; return this; }
        public Builder maxPageStackSize(int value) { pageStack = value; return this; }
        /** 页面加载超时毫秒数；0 或负数会被忽略。 */
        public Builder pageLoadTimeoutMs(long value) { pageLoadTimeoutMs = value; return this; }
        /** 是否启用上报数据落盘调试。 */
        public Builder enableDebugReportLog(boolean value) { debugReportLog = value; return this; }

        /**
         * Values that fail their check are silently ignored rather than reported, so the previous
         * value stays; for example, maxQueueSize(0) leaves MAX_QUEUE_SIZE at 5000. Most fields
         * need a strictly positive value. Nothing stops apply from running twice, and a second
         * call writes again whatever its fields hold.
         */
        public void apply() {
            if (queue != null && queue > 0) MAX_QUEUE_SIZE = queue;
            if (batch != null && batch > 0) MAX_BATCH_SIZE = batch;
            if (threshold != null && threshold > 0) AUTO_UPLOAD_THRESHOLD = threshold;
            if (uploadSeconds != null && uploadSeconds > 0L) UPLOAD_INTERVAL_SECONDS = uploadSeconds;
            if (retrySeconds != null && retrySeconds > 0L) BASE_RETRY_DELAY_SECONDS = retrySeconds;
            // Zero is accepted here, unlike most other limits.
            if (clickThrottleMs != null && clickThrottleMs >= 0L) CLICK_THROTTLE_DURATION_MS = clickThrottleMs;
            if (cacheLines != null && cacheLines > 0) MAX_CACHE_LINES = cacheLines;
            if (cacheBytes != null && cacheBytes > 0L) MAX_CACHE_BYTES = cacheBytes;
            if (adCapacity != null && adCapacity > 0) MAX_AD_IMPRESSION_CAPACITY = adCapacity;
            // Zero is accepted as a backoff level; only negative values are ignored.
            if (maxBackoffLevel != null && maxBackoffLevel >= 0) MAX_BACKOFF_LEVEL = maxBackoffLevel;
            if (pageStack != null && pageStack > 0) MAX_PAGE_STACK_SIZE = pageStack;
            // The connection timeout is copied into the write timeout only when
            // writeTimeoutSeconds was never called. With connection 15 and no write value, both
            // become 15. With connection 15 and write 0, the copy is skipped, the check below
            // rejects 0, and the write timeout keeps its previous value, such as 10.
            if (connectionSeconds != null && connectionSeconds > 0L) {
                CONNECTION_TIMEOUT_SECONDS = connectionSeconds;
                if (writeSeconds == null) WRITE_TIMEOUT_SECONDS = connectionSeconds;
            }
            if (readSeconds != null && readSeconds > 0L) READ_TIMEOUT_SECONDS = readSeconds;
            // Runs after the copy above, so an explicit positive write timeout always wins over
            // the connection value.
            if (writeSeconds != null && writeSeconds > 0L) WRITE_TIMEOUT_SECONDS = writeSeconds;
            if (maxRetrySeconds != null && maxRetrySeconds > 0L) MAX_RETRY_DELAY_SECONDS = maxRetrySeconds;
            if (pageLoadTimeoutMs != null && pageLoadTimeoutMs > 0L) PAGE_LOAD_TIMEOUT_MS = pageLoadTimeoutMs;
            // No range check applies, so passing false switches the debug flag off again.
            if (debugReportLog != null) ENABLE_DEBUG_REPORT_LOG = debugReportLog;
        }
    }
}
