/*
 * Records each install-check callback as one comparable string, and gives tests static helpers
 * that run the Robolectric main looper until a condition holds, failing after five seconds of wall
 * time.
 */
package tv.zalvetra.console.internal;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import tv.zalvetra.console.api.CancelIgnoringOuyaResponseListener;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Records the outcome of an install check as "success RESULT" or "failure CODE MESSAGE".
 */
class RecordingListener extends CancelIgnoringOuyaResponseListener<String> {
    /**
     * Stays null until a callback arrives, and each later callback overwrites it, so only the last
     * outcome is kept.
     */
    String outcome;

    @Override
    public void onSuccess(String result) {
        outcome = "success " + result;
    }

    @Override
    public void onFailure(int errorCode, String errorMessage, Bundle optionalData) {
        // String concatenation prints a null optionalData as "null", so a failure without extras
        // ends in " null".
        outcome = "failure " + errorCode + " " + errorMessage + " " + optionalData;
    }

    /**
     * Runs the main looper, 10 ms of its clock at a time, until done holds; the check itself runs on other threads.
     */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // The deadline is measured in wall time rather than looper time because the work being
        // waited on runs on real threads; each pass advances the looper 10 ms and then sleeps 10
        // ms.
        long deadline = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.getAsBoolean()) {
                return;
            }
            // The condition is tested before the deadline, so work that finishes in the last pass
            // still counts.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    /**
     * Waits for the next activity that the application starts.
     */
    static Intent nextStartedActivity() throws InterruptedException {
        Intent[] started = new Intent[1];
        // The array lets the lambda keep the intent it polled, because getNextStartedActivity
        // hands each started intent out only once.
        idleUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }
}
