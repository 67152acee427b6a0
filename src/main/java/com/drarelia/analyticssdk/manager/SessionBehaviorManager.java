/*
 * Counts touch, swipe, long-press, pinch and scroll gestures for the current session and measures
 * how long after the current page started the first interaction and first scroll came. Callers
 * feed gestures through recordTouch and recordPinch and report accepted events through
 * recordAcceptedEvent, which moves the page start on each page view. All state sits in one
 * synchronized singleton. reset starts a new session, and snapshot freezes the counters into an
 * immutable Snapshot.
 */
package com.drarelia.analyticssdk.manager;

import org.json.JSONObject;

public final class SessionBehaviorManager {

    private static final SessionBehaviorManager INSTANCE = new SessionBehaviorManager();
    /**
     * Events of the same kind closer together than this count once.
     */
    private static final long TOUCH_DEDUP_WINDOW_MS = 50;
    /**
     * At least this much time must pass between two counted scrolls.
     */
    private static final long SCROLL_MIN_INTERVAL_MS = 200;
    /**
     * Vertical moves smaller than this many pixels are not counted as scrolls.
     */
    private static final float SCROLL_THRESHOLD_PX = 8f;

    private long sessionStartedAt;
    private long pageStartedAt;
    /**
     * -1 means the event has not happened yet this session.
     */
    private long firstScrollAt = -1;
    private long firstInteractionAt = -1;
    private long lastTouchAt = -1;
    private long lastSwipeAt = -1;
    private long lastLongPressAt = -1;
    private long lastPinchAt = -1;
    /**
     * Starting at -1 makes ts minus this value huge, so the first scroll always passes the
     * interval check.
     */
    private long lastScrollProcessedAt = -1;
    private int touchCount;
    private int swipeCount;
    private int longPressCount;
    private int pinchCount;
    private int scrollCount;
    private int scrollUpCount;
    private int scrollDownCount;
    private int directionChangeCount;
    private long scrollDistance;
    /**
     * Last non-zero scroll direction: 1 for down, -1 for up, 0 for none yet.
     */
    private int lastDirection;

    private SessionBehaviorManager() {
    }

    public static SessionBehaviorManager getInstance() {
        return INSTANCE;
    }

    /**
     * The page start is also set to the session start until the first page view arrives.
     */
    public synchronized void reset(long sessionStartedAt) {
        this.sessionStartedAt = sessionStartedAt;
        pageStartedAt = sessionStartedAt;
        firstInteractionAt = -1;
        firstScrollAt = -1;
        touchCount = swipeCount = longPressCount = pinchCount = scrollCount = 0;
        scrollUpCount = scrollDownCount = directionChangeCount = 0;
        scrollDistance = 0;
        lastDirection = 0;
        lastTouchAt = lastSwipeAt = lastLongPressAt = lastPinchAt = lastScrollProcessedAt = -1;
    }

    public synchronized void recordPinch() {
        long ts = System.currentTimeMillis();
        if (isDuplicate(lastPinchAt, ts)) return;
        lastPinchAt = ts;
        recordInteraction(ts);
        pinchCount++;
    }

    public synchronized void recordTouch(boolean isScroll, float deltaY, long touchDurationMs) {
        long ts = System.currentTimeMillis();
        if (isDuplicate(lastTouchAt, ts)) return;
        lastTouchAt = ts;
        recordInteraction(ts);
        touchCount++;
        // A touch of 500 ms or more that is not a scroll counts as a long press.
        if (touchDurationMs >= 500 && !isScroll && !isDuplicate(lastLongPressAt, ts)) {
            lastLongPressAt = ts;
            longPressCount++;
        }
        if (!isScroll) return;
        if (!isDuplicate(lastSwipeAt, ts)) {
            lastSwipeAt = ts;
            swipeCount++;
        }
        // A scroll at 100 ms after the last counted one, or with a 5 px move, still counts as a
        // touch and a swipe but not as a scroll.
        if (ts - lastScrollProcessedAt < SCROLL_MIN_INTERVAL_MS || Math.abs(deltaY) < SCROLL_THRESHOLD_PX) {
            return;
        }
        lastScrollProcessedAt = ts;
        scrollCount++;
        if (firstScrollAt < 0) firstScrollAt = ts;
        scrollDistance += Math.round(Math.abs(deltaY));
        // A negative deltaY counts as scrolling down.
        int direction = deltaY < 0 ? 1 : deltaY > 0 ? -1 : 0;
        if (direction > 0) scrollDownCount++;
        else if (direction < 0) scrollUpCount++;
        // A change is counted only between two non-zero directions. Down, up, down counts 2
        // changes.
        if (direction != 0 && lastDirection != 0 && direction != lastDirection) directionChangeCount++;
        if (direction != 0) lastDirection = direction;
    }

    public synchronized void recordAcceptedEvent(JSONObject envelope) {
        // Only "app_page_view" events move the page start; all other events are ignored.
        if (envelope == null || !"app_page_view".equals(envelope.optString("event", ""))) return;
        long ts = System.currentTimeMillis();
        JSONObject payload = envelope.optJSONObject("payload");
        if (payload != null && payload.optLong("page_enter_ts", 0) > 0) {
            // page_enter_ts is in seconds, so 12 becomes 12000 ms. A missing or zero value keeps
            // the current time.
            ts = payload.optLong("page_enter_ts", 0) * 1000L;
        }
        pageStartedAt = ts;
        // Clearing the throttle and direction lets the first scroll on a new page always count and
        // keeps direction changes from spanning pages. The counters are not cleared.
        lastScrollProcessedAt = -1;
        lastDirection = 0;
    }

    public synchronized Snapshot snapshot() {
        // The delay is measured from the current page start. A first interaction at 12500 ms with
        // the page starting at 10000 ms gives 2500 ms. An interaction before the page start gives
        // 0, and none at all gives -1.
        long first = firstInteractionAt >= 0 && pageStartedAt > 0
                ? Math.max(0, firstInteractionAt - pageStartedAt)
                : -1;
        long firstScroll = firstScrollAt >= 0 && pageStartedAt > 0
                ? Math.max(0, firstScrollAt - pageStartedAt)
                : -1;
        return new Snapshot(touchCount, swipeCount, longPressCount, pinchCount, scrollCount,
                scrollDistance, scrollUpCount, scrollDownCount, directionChangeCount,
                first, firstScroll);
    }

    private void recordInteraction(long ts) {
        if (firstInteractionAt < 0) firstInteractionAt = ts;
    }

    private static boolean isDuplicate(long previous, long current) {
        // abs also treats a clock stepping back by less than the window as a duplicate.
        return previous >= 0 && Math.abs(current - previous) < TOUCH_DEDUP_WINDOW_MS;
    }

    public static final class Snapshot {
        public final int touchCount;
        public final int swipeCount;
        public final int longPressCount;
        public final int pinchCount;
        public final int scrollCount;
        public final int scrollUpCount;
        public final int scrollDownCount;
        public final int directionChangeCount;
        public final long scrollDistance;
        public final long firstInteractionDelayMs;
        public final long firstScrollDelayMs;

        Snapshot(int touchCount, int swipeCount, int longPressCount, int pinchCount,
                 int scrollCount, long scrollDistance, int scrollUpCount, int scrollDownCount,
                 int directionChangeCount, long firstInteractionDelayMs, long firstScrollDelayMs) {
            this.touchCount = touchCount;
            this.swipeCount = swipeCount;
            this.longPressCount = longPressCount;
            this.scrollCount = scrollCount;
            this.pinchCount = pinchCount;
            this.scrollDistance = scrollDistance;
            this.scrollUpCount = scrollUpCount;
            this.scrollDownCount = scrollDownCount;
            this.directionChangeCount = directionChangeCount;
            this.firstInteractionDelayMs = firstInteractionDelayMs;
            this.firstScrollDelayMs = firstScrollDelayMs;
        }
    }
}
