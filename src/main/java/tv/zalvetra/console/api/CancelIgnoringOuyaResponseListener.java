/*
 * Abstract callback pair for a request's outcome; InstallStates calls one of the two on the main
 * thread, once per check.
 */
package tv.zalvetra.console.api;

import android.os.Bundle;

/**
 * Receives the single outcome of a request: its result, or an error code and message. There is no
 * cancel outcome to handle.
 */
public abstract class CancelIgnoringOuyaResponseListener<T> {
	public abstract void onSuccess(T result);

	public abstract void onFailure(int errorCode, String errorMessage, Bundle optionalData);
}
