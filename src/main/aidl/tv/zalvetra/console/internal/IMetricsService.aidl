package tv.zalvetra.console.internal;

import android.os.Bundle;

/**
 * The framework's metrics service, bound by OuyaMetrics.
 */
interface IMetricsService {
    void logMetric(String apiKey, String name, in Bundle params);
}
