/*
 * Tests can read received in arrival order after each logMetric call.
 */
package tv.zalvetra.console.service.metrics;

import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import tv.zalvetra.console.internal.IMetricsService;

/**
 * Stand-in for the console framework's metrics service, not the framework's own: it keeps and logs
 * each metric it receives, one "apiKey name params" line each.
 */
public class MetricsService extends IMetricsService.Stub {
    public final List<String> received = new ArrayList<String>();

    @Override
    public void logMetric(String apiKey, String name, Bundle params) {
        String metric = apiKey + " " + name + " " + params;
        Log.i("MetricsService", metric);
        received.add(metric);
    }
}
