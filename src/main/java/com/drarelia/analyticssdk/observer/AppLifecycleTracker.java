/*
 * Counts started Activities to detect whole-app transitions: the first start is a move to the
 * foreground and the last stop is a move to the background, unless a configuration change such as
 * a rotation recreates that Activity. The first foreground is reported as a cold start, unless the
 * constructor says it was already reported. Later returns emit a warm start carrying the
 * background duration, plus a foreground event with a count that starts again in
 * each sid. Going to the background emits the foreground duration and the page key currently
 * published by ActivityLifecycleObserver.
 */
package com.drarelia.analyticssdk.observer;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.drarelia.analyticssdk.core.AnalyticsSdk;
import com.drarelia.analyticssdk.entity.AppLifecycleEvent;
import com.drarelia.analyticssdk.manager.SessionManager;

/**
 * Application-level foreground/background tracker.
 * {@link ActivityLifecycleObserver} owns Activity page-view tracking; this class only reports
 * whole-app lifecycle events.
 */
public final class AppLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    private int startedCount = 0;
    private int foregroundCount = 0;
    /** The sid that foregroundCount counts in; a new sid starts the count again. */
    private String foregroundCountSid = "";
    private long foregroundStartedAt = 0L;
    private long backgroundStartedAt = 0L;
    private boolean hasEnteredForeground = false;
    /** Set when the last visible Activity stops only to be recreated for a configuration change. */
    private boolean changingConfigurations = false;

    public AppLifecycleTracker() {
        this(false);
    }

    /**
     * Passing true marks the cold start as already reported and starts the foreground clock now,
     * so the first background still gets a duration.
     */
    public AppLifecycleTracker(boolean initialLifecycleReported) {
        hasEnteredForeground = initialLifecycleReported;
        if (initialLifecycleReported) {
            foregroundStartedAt = System.currentTimeMillis();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
        // Only the 0-to-1 transition counts; starting a second Activity while one is visible does
        // nothing.
        if (startedCount != 1) {
            return;
        }
        // The Activity recreated after a rotation starts the count again without a foreground.
        if (changingConfigurations) {
            changingConfigurations = false;
            return;
        }

        long now = System.currentTimeMillis();
        SessionManager.getInstance().onAppForeground();

        if (!hasEnteredForeground) {
            hasEnteredForeground = true;
            foregroundStartedAt = now;
            AnalyticsSdk.getInstance().track(AppLifecycleEvent.coldStart(0L));
            return;
        }

        // Example: background at 10 000 ms and return at 25 000 ms gives 15 000 ms.
        long backgroundDuration = backgroundStartedAt > 0L
                ? now - backgroundStartedAt : 0L;
        foregroundStartedAt = now;

        // With no recorded background time, no warm start or foreground event is sent, but the
        // foreground clock is still reset above.
        if (backgroundStartedAt <= 0L) {
            return;
        }

        AnalyticsSdk.getInstance().track(
                AppLifecycleEvent.warmStart(backgroundDuration, "unknown"));
        String sid = SessionManager.getInstance().getSessionId();
        if (!sid.equals(foregroundCountSid)) {
            foregroundCountSid = sid;
            foregroundCount = 0;
        }
        AnalyticsSdk.getInstance().track(AppLifecycleEvent.foreground(++foregroundCount));
        backgroundStartedAt = 0L;
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Ignores stops for Activities started before this tracker was registered, so the count
        // never goes negative.
        if (startedCount <= 0) {
            return;
        }
        startedCount--;
        if (startedCount != 0) {
            return;
        }
        // A rotation stops the last visible Activity too, but the app stays in the foreground.
        if (activity.isChangingConfigurations()) {
            changingConfigurations = true;
            return;
        }

        long now = System.currentTimeMillis();
        // Zero when no foreground start was ever recorded, instead of a duration measured from the
        // epoch.
        long foregroundDuration = foregroundStartedAt > 0L
                ? now - foregroundStartedAt : 0L;
        backgroundStartedAt = now;

        SessionManager.getInstance().onAppBackground();
        AnalyticsSdk.getInstance().track(AppLifecycleEvent.background(
                foregroundDuration, ActivityLifecycleObserver.getCurrentPageKey()));
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
