package tv.zalvetra.console.internal;

import tv.zalvetra.console.internal.InstallerListener;

/**
 * The binder of FrameworkInstallerService.
 */
interface IFrameworkInstaller {
    void startCheck(InstallerListener listener);
    void install();
    void reset();
    void restart();
    void finishInstall();
}
