/*
 * Checks that the OuyaMetrics singleton queues metrics until its framework service connection
 * arrives and then delivers them in order. Also checks that after shutdown it holds new metrics
 * until the next init. Each received entry reads as key, name and the params Bundle's text, for
 * example "key quit null".
 */
package tv.zalvetra.console.api.metrics;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import tv.zalvetra.FrameworkStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OuyaMetricsTest {
    private final OuyaMetrics metrics = OuyaMetrics.getInstance();
    private Application application;
    private FrameworkStandIn framework;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        framework = FrameworkStandIn.serve(application);
    }

    @After
    public void tearDown() {
        // The singleton outlives the test.
        metrics.shutdown();
    }

    @Test
    public void metricsLoggedBeforeTheConnectionArriveInOrder() {
        metrics.init(application);
        Bundle params = new Bundle();
        params.putInt("level", 3);
        metrics.logMetric("key", "loadLevel", params);
        metrics.logMetric("key", "quit", null);
        // Nothing is delivered yet, because the connection arrives only when the main looper
        // idles.
        assertTrue(framework.metricsService.received.isEmpty());

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("key loadLevel Bundle[{level=3}]", "key quit null"),
                framework.metricsService.received);
    }

    @Test
    public void metricsLoggedAfterShutdownWaitForTheNextInit() {
        metrics.init(application);
        shadowOf(Looper.getMainLooper()).idle();
        metrics.shutdown();
        // The unbound connection is OuyaMetrics itself, which shows that it acts as its own
        // ServiceConnection.
        assertEquals(Collections.singletonList(metrics), shadowOf(application).getUnboundServiceConnections());

        // This metric is logged while unbound but is not dropped; the assertions below show that
        // it waits for the next init.
        metrics.logMetric("key", "afterShutdown", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(framework.metricsService.received.isEmpty());

        metrics.init(application);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("key afterShutdown null"), framework.metricsService.received);
    }
}
