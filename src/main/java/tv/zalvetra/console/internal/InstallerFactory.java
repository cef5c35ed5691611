/*
 * Static factory that hides which InstallerSource callers get; each call returns a new
 * asset-backed source.
 */
package tv.zalvetra.console.internal;

import android.content.Context;

public class InstallerFactory {
    private InstallerFactory() {
    }

    /**
     * The one source this library has: the framework APK that the game ships in its assets.
     */
    public static InstallerSource create(Context context) {
        return new AssetInstallerSource(context);
    }
}
