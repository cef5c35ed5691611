/*
 * Callback through which an InstallerSource reports an install outcome: either a success flag or
 * an error code with text.
 */
package tv.zalvetra.console.internal;

/**
 * Hears how an InstallerSource's install ended.
 */
public interface InstallResultCallback {
    void onResult(boolean success);

    void onError(int errorCode, String errorString);
}
