/*
 * Looks up one manifest meta-data value for the running app, returning null instead of throwing
 * when the value cannot be found.
 */
package tv.zalvetra.console.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Reads the application's meta-data from its manifest.
 */
public class ManifestConfig {
    private ManifestConfig() {
    }

    /**
     * The meta-data value for key as a String, or null when it is absent. aapt stores a number
     * such as android:value="3" as an Integer, so any type is converted.
     */
    public static String getValue(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the application declares no meta-data at all, so both that
            // case and a missing key give null.
            Object value = info.metaData == null ? null : info.metaData.get(key);
            return value == null ? null : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
