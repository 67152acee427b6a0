/*
 * Counts what happened in the current session for its summary: the accepted events by name, the
 * distinct pages entered, the last event's name and a hash of the order of the event names.
 * reset starts the counts for a new sid; snapshot freezes them.
 */
package com.drarelia.analyticssdk.manager;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * One process-wide instance. Every method that reads or writes the counts is synchronized on it,
 * so each event recorded from several threads is counted whole.
 */
public final class SessionMetricsManager {

    private static final SessionMetricsManager INSTANCE = new SessionMetricsManager();

    /** Events the SDK reports on its own; every other event is a business event of the app. */
    private static final Set<String> AUTOMATIC_EVENTS = new HashSet<>(Arrays.asList(
            "sdk_init", "app_lifecycle", "app_page_view", "page_click", "navigation",
            "network_state_change", "app_session_summary"));

    /**
     * Empty until the first reset, which also turns a null sid into an empty string.
     */
    private String sid = "";
    private long startedAt;
    private int eventCount;
    private int businessEventCount;
    private int foregroundCount;
    private int backgroundCount;
    private int pageViewCount;
    private int pageClickCount;
    private int networkChangeCount;
    private String lastEventName = "";
    private final Set<String> pagesEntered = new HashSet<>();
    /**
     * Running SHA-256 over the event names; null when the platform has no SHA-256, and every use
     * checks for that.
     */
    private MessageDigest sequence = newDigest();

    private SessionMetricsManager() {
    }

    public static SessionMetricsManager getInstance() {
        return INSTANCE;
    }

    public synchronized void reset(String sid, long startedAt) {
        this.sid = sid == null ? "" : sid;
        this.startedAt = startedAt;
        eventCount = 0;
        businessEventCount = 0;
        foregroundCount = 0;
        backgroundCount = 0;
        pageViewCount = 0;
        pageClickCount = 0;
        networkChangeCount = 0;
        lastEventName = "";
        pagesEntered.clear();
        // A fresh digest, so the new session's hash covers only its own events.
        sequence = newDigest();
    }

    /** Counts an event that was accepted into the queue; the summary itself is not counted. */
    public synchronized void recordAccepted(JSONObject event) {
        if (event == null) return;
        String name = event.optString("event", "");
        // The summary is left out so that emitting it does not change the counts it reports; an
        // event without a name is ignored entirely.
        if (name.isEmpty() || "app_session_summary".equals(name)) return;
        eventCount++;
        // For example, "example_opened" is not in the set, so it counts in both eventCount and
        // businessEventCount, while "page_click" counts only in the first.
        if (!AUTOMATIC_EVENTS.contains(name)) businessEventCount++;
        JSONObject payload = event.optJSONObject("payload");
        String lifecycleKey = payload == null ? "" : payload.optString("lifecycle_event_key", "");
        // One app_lifecycle name covers both directions; the payload's lifecycle_event_key tells
        // them apart, and any other key adds to neither.
        if ("app_lifecycle".equals(name) && "foreground".equals(lifecycleKey)) foregroundCount++;
        if ("app_lifecycle".equals(name) && "background".equals(lifecycleKey)) backgroundCount++;
        if ("app_page_view".equals(name)) pageViewCount++;
        if ("page_click".equals(name)) pageClickCount++;
        if ("network_state_change".equals(name)) networkChangeCount++;
        lastEventName = name;
        if (sequence != null) {
            sequence.update(name.getBytes(StandardCharsets.UTF_8));
            // The separator after each name keeps sequences apart that would otherwise join to the
            // same bytes, such as "ab","c" and "a","bc".
            sequence.update((byte) '|');
        }
    }

    public synchronized void recordPageEntered(String pageKey) {
        // A set, so entering the same page twice counts once; null and empty keys are ignored.
        if (pageKey != null && !pageKey.isEmpty()) pagesEntered.add(pageKey);
    }

    public synchronized Snapshot snapshot(long endTs) {
        String hash = "";
        // With no events or no digest, the hash stays empty.
        if (eventCount > 0 && sequence != null) {
            try {
                // digest() finishes and resets the digest it is called on, so the clone is
                // finished instead and the running sequence goes on growing for later events.
                hash = hex(((MessageDigest) sequence.clone()).digest());
            } catch (CloneNotSupportedException ignored) {
            }
        }
        return new Snapshot(sid, startedAt, endTs, eventCount, businessEventCount, foregroundCount,
                backgroundCount, pagesEntered.size(), pageViewCount, pageClickCount, networkChangeCount,
                lastEventName, hash);
    }

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (Exception e) {
            // Any failure gives null rather than an exception, so the manager still counts without
            // a hash.
            return null;
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // Two lowercase hex digits per byte; a negative byte such as -1 prints as "ff", so a
        // 32-byte SHA-256 gives 64 characters.
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /** The counts of one session at one moment. */
    public static final class Snapshot {
        public final String sid;
        public final long startedAt;
        public final long endedAt;
        public final int eventCount;
        public final int businessEventCount;
        public final int foregroundCount;
        public final int backgroundCount;
        /**
         * The number of distinct page keys entered, not the page-view count.
         */
        public final int pageCount;
        public final int pageViewCount;
        public final int pageClickCount;
        public final int networkChangeCount;
        public final String lastEventName;
        public final String behaviorSequenceHash;

        Snapshot(String sid, long startedAt, long endedAt, int eventCount, int businessEventCount,
                 int foregroundCount, int backgroundCount, int pageCount, int pageViewCount,
                 int pageClickCount, int networkChangeCount, String lastEventName,
                 String behaviorSequenceHash) {
            this.sid = sid;
            this.startedAt = startedAt;
            this.endedAt = endedAt;
            this.eventCount = eventCount;
            this.businessEventCount = businessEventCount;
            this.foregroundCount = foregroundCount;
            this.backgroundCount = backgroundCount;
            this.pageCount = pageCount;
            this.pageViewCount = pageViewCount;
            this.pageClickCount = pageClickCount;
            this.networkChangeCount = networkChangeCount;
            this.lastEventName = lastEventName;
            this.behaviorSequenceHash = behaviorSequenceHash;
        }
    }
}
