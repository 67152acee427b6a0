/*
 * Runs the example end to end under Robolectric. run waits for the cold start in the log of
 * ExampleApp's listener, then drives the activity through a tap and a trip to the background and
 * back. It then keeps flushing until the SDK's queue is empty. waitFor does all the waiting by
 * polling with the main looper idled, and touch sends the synthetic events.
 */
package com.drarelia.analyticssdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.drarelia.analyticssdk.core.AnalyticsSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.function.BooleanSupplier;

/**
 * Runs the example under Robolectric, the Android host here (mvn -Pexample test): the app starts,
 * its activity is shown and tapped, the app goes to the background and back, and the SDK flushes
 * and waits until the collector has taken every event.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ExampleRun {

    private static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting for " + what);
            // Runs the tasks posted to the main thread between checks, so the work the condition
            // waits on can happen.
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(50);
        }
    }

    private static void touch(View view, int action, long downAt) {
        // Down and up share downAt and the point (120, 240), so the decor view sees one gesture
        // that does not move, which is a tap.
        MotionEvent event = MotionEvent.obtain(downAt, SystemClock.uptimeMillis(), action, 120, 240, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void run() {
        AnalyticsSdk sdk = AnalyticsSdk.getInstance();
        waitFor("the cold start", () -> ShadowLog.getLogsForTag("ExampleApp").stream()
                .anyMatch(log -> log.msg.equals("tracked app_lifecycle")));
        SystemClock.sleep(500);

        // setup() takes the activity through resume, so its window is live before the touches are
        // sent.
        ActivityController<ExampleActivity> screen = Robolectric.buildActivity(ExampleActivity.class).setup();
        View decor = screen.get().getWindow().getDecorView();
        long downAt = SystemClock.uptimeMillis();
        touch(decor, MotionEvent.ACTION_DOWN, downAt);
        touch(decor, MotionEvent.ACTION_UP, downAt);

        screen.pause().stop();
        screen.restart().resume();

        waitFor("the upload", () -> {
            // Flushes on each poll; the loop ends when the debug info reports queueLength as the
            // string "0".
            sdk.flush();
            return "0".equals(sdk.getDebugInfo().get("queueLength"));
        });
        System.out.println("example: every tracked event was accepted by " + sdk.getDebugInfo().get("reportUrl"));
    }
}
