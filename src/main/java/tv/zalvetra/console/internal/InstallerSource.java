/*
 * Contract for an install origin: whether it can install, which version it offers, and an install
 * that reports through a callback.
 */
package tv.zalvetra.console.internal;

/**
 * A place the framework can be installed from.
 */
public interface InstallerSource {
    boolean isAvailable();

    int getAvailableVersion();

    void install(InstallResultCallback callback);
}
