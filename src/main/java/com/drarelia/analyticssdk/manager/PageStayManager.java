/*
 * Tracks how long each route stays visible and turns each visit into a record with page key, name,
 * stay time in ms, entry time in seconds and an interaction flag. onPageVisible opens a visit and
 * first closes every other open one, while onPageHidden closes a single visit. Finished records
 * collect in a list that keeps only the newest 100. All methods share one lock. snapshot and
 * snapshotFields merge open and finished visits without closing anything, and restartForNewSession
 * or reset clear the history between sessions.
 */
package com.drarelia.analyticssdk.manager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PageStayManager {

    private static final PageStayManager INSTANCE = new PageStayManager();

    /**
     * Open visits keyed by normalized route. onPageVisible empties this map before adding, so it
     * never holds more than one entry.
     */
    private final Map<String, ActivePage> active = new LinkedHashMap<>();
    /**
     * Finished visit records in closing order, oldest first, trimmed from the front to 100.
     */
    private final List<Map<String, Object>> completed = new ArrayList<>();

    private PageStayManager() {
    }

    public static PageStayManager getInstance() {
        return INSTANCE;
    }

    public synchronized void onPageVisible(String routePath, String pageName) {
        String key = normalize(routePath);
        // A repeated visible call for the route already open is ignored, so its start time and
        // instance id are kept.
        if (active.containsKey(key)) {
            return;
        }
        // Every other open page is closed at this moment before the new one starts, so visits
        // never overlap.
        closeActivePages(System.currentTimeMillis());
        active.put(key, new ActivePage(key, safe(pageName), System.currentTimeMillis()));
        SessionMetricsManager.getInstance().recordPageEntered(key);
    }

    public synchronized void onPageHidden(String routePath) {
        ActivePage page = active.remove(normalize(routePath));
        if (page != null) {
            completed.add(page.fields(System.currentTimeMillis()));
            // Removing index 0 drops the oldest record; a 101st record pushes out the first.
            while (completed.size() > 100) {
                completed.remove(0);
            }
        }
    }

    public synchronized void onInteraction(String routePath) {
        ActivePage page = active.get(normalize(routePath));
        if (page != null) {
            page.hasInteraction = true;
        }
    }

    public synchronized String pageInstanceId(String routePath) {
        ActivePage page = active.get(normalize(routePath));
        return page == null ? "" : page.instanceId;
    }

    public synchronized long pageEnterTs(String routePath) {
        ActivePage page = active.get(normalize(routePath));
        // With no open visit the current time is returned, so callers always get a time in seconds
        // rather than a sentinel.
        return page == null ? System.currentTimeMillis() / 1000L : page.startedAt / 1000L;
    }

    /**
     * Open pages restart their clock at the new session's start but keep their instance id and
     * interaction flag. Finished records from the old session are dropped.
     */
    public synchronized void restartForNewSession() {
        long now = System.currentTimeMillis();
        for (ActivePage page : active.values()) {
            page.startedAt = now;
        }
        completed.clear();
    }

    public synchronized JSONArray snapshot(long sessionEndTs) {
        List<Map<String, Object>> values = snapshotFields(sessionEndTs);
        JSONArray result = new JSONArray();
        int start = Math.max(0, values.size() - 100);
        for (int index = start; index < values.size(); index++) {
            result.put(new JSONObject(values.get(index)));
        }
        return result;
    }

    public synchronized List<Map<String, Object>> snapshotFields(long sessionEndTs) {
        // Open pages are rendered as if they ended at sessionEndTs, but they stay open in the map,
        // so a later call measures them again.
        List<Map<String, Object>> values = new ArrayList<>(completed);
        for (ActivePage page : active.values()) {
            values.add(page.fields(sessionEndTs));
        }
        // Records are sorted by enter_time in whole seconds, and a missing value sorts as 0.
        // Collections.sort is stable, so records entered within the same second keep their list
        // order.
        Collections.sort(values, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> left, Map<String, Object> right) {
                long leftTs = number(left.get("enter_time"));
                long rightTs = number(right.get("enter_time"));
                return leftTs < rightTs ? -1 : leftTs == rightTs ? 0 : 1;
            }
        });
        // Only the newest 100 by entry time survive; 100 finished records plus 1 open page give
        // 101 and drop the earliest.
        int start = Math.max(0, values.size() - 100);
        return new ArrayList<>(values.subList(start, values.size()));
    }

    public synchronized void reset() {
        active.clear();
        completed.clear();
    }

    private void closeActivePages(long ts) {
        if (active.isEmpty()) {
            return;
        }
        for (ActivePage page : active.values()) {
            completed.add(page.fields(ts));
        }
        active.clear();
        while (completed.size() > 100) {
            completed.remove(0);
        }
    }

    private static long number(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    private static String normalize(String value) {
        // Only one leading slash is removed: "/home" becomes "home", "//home" becomes "/home", and
        // null becomes "".
        return value == null ? "" : value.startsWith("/") ? value.substring(1) : value;
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    private static final class ActivePage {
        final String key;
        final String name;
        final String instanceId;
        long startedAt;
        boolean hasInteraction;

        ActivePage(String key, String name, long startedAt) {
            this.key = key;
            this.name = name;
            this.startedAt = startedAt;
            // A fresh UUID with its dashes removed (32 hex characters) identifies this one visit.
            instanceId = UUID.randomUUID().toString().replace("-", "");
        }

        Map<String, Object> fields(long endTs) {
            Map<String, Object> value = new LinkedHashMap<>();
            value.put("page_key", key);
            value.put("page_name", name);
            // Stay time is clamped at 0 when the end precedes the start. A start of 12345 ms and
            // an end of 15000 give 2655 ms and an enter_time of 12.
            value.put("stay_duration_ms", Math.max(0L, endTs - startedAt));
            value.put("enter_time", startedAt / 1000L);
            value.put("has_interaction", hasInteraction ? 1 : 0);
            return value;
        }
    }
}
