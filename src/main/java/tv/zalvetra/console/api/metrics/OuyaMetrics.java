package tv.zalvetra.console.api.metrics;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.LinkedList;

import tv.zalvetra.console.internal.IMetricsService;

/**
 * Process-wide singleton that is its own ServiceConnection. Calls made before the service connects
 * are queued and replayed in order once it does.
 */
public class OuyaMetrics implements ServiceConnection {
	private static final OuyaMetrics sInstance = new OuyaMetrics();

	private IMetricsService metricsService;

	private Context appContext;
	private LinkedList<Runnable> pendingTasks = new LinkedList<Runnable>();
	/**
	 * True from the bindService request until the connection or disconnection arrives, so repeated
	 * logMetric calls issue only one bind. A bind that fails leaves it false.
	 */
	private boolean connecting;

	public static OuyaMetrics getInstance() {
		return sInstance;
	}

	private OuyaMetrics() {
	}

	/**
	 * Initialize the Metrics Service with your Android Context. Metrics logged
	 * before the service is connected are queued and sent once it connects.
	 * 
	 * The library will bind to the metrics service on your behalf.
	 * 
	 * @param context
	 *            Context used to bind to the metrics service
	 */
	public void init(Context context) {
		this.appContext = context;
		ensureBound();
	}

	/**
	 * Unbinds from the metrics service.
	 */
	public void shutdown() {
		if (appContext != null) {
			appContext.unbindService(this);
		}
		metricsService = null;
		connecting = false;
		appContext = null;
	}

	/**
	 * Logs a metric with the platform. If you have any additional properties,
	 * you can add them as key value pairs to params.
	 * 
	 * @param apiKey
	 *            Passed to the metrics service along with the event.
	 * @param name
	 *            name of the event IE: "loadLevel"
	 * @param params
	 *            Any additional key value parameters you wish to log with this
	 *            event.
	 */
	public void logMetric(String apiKey, String name,
			Bundle params) {
		runWhenConnected(new MetricLogTask(apiKey, name,
				params));
	}

	private void ensureBound() {
		// With no context (before init or after shutdown) nothing is bound, and queued tasks wait
		// for the next init.
		if (connecting || appContext == null) {
			return;
		}

		connecting = true;

		Intent serviceIntent = new Intent();
		serviceIntent
				.setClassName("tv.zalvetra",
						"tv.zalvetra.console.service.metrics.MetricsService");
		if (!appContext.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE)) {
			connecting = false;
		}
	}

	private void runWhenConnected(Runnable task) {
		if (metricsService == null) {
			pendingTasks.add(task);
			ensureBound();
		} else {
			task.run();
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		metricsService = IMetricsService.Stub.asInterface(service);
		connecting = false;

		// FIFO: add appends and pop takes the head, so metrics are sent in the order they were
		// logged.
		while (!pendingTasks.isEmpty()) {
			pendingTasks.pop().run();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Clearing connecting lets the next logMetric queue its task and start a fresh bind.
		metricsService = null;
		connecting = false;
	}

	private class MetricLogTask implements Runnable {
		private String namespace;
		private String metricName;
		private Bundle params;

		public MetricLogTask(String namespace, String metricName, Bundle params) {
			this.namespace = namespace;
			this.metricName = metricName;
			this.params = params;
		}

		@Override
		public void run() {
			if (metricsService != null) {
				try {
					metricsService.logMetric(namespace, metricName, params);
				} catch (RemoteException e) {
					Log.e("OuyaMetrics", "Unable to log metric", e);
				}
			} else {
				Log.w("OuyaMetrics",
						"Ignoring metric due to disconnected service.");
			}
		}
	}
}
