/*
 * Installer source backed by an APK bundled in the assets. The asset is copied once to app
 * storage, the package manager parses that copy for its package name and version, and install
 * hands the same file to the system installer. isAvailable and getAvailableVersion both go through
 * readArchiveInfo, which copies the asset on first use, so either can be called first. install
 * reports only a failure to start the installer, never a success.
 */
package tv.zalvetra.console.internal;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Offers the framework APK that a game ships in its assets as zalvetra-framework.apk, and installs
 * it through the system's package installer.
 */
class AssetInstallerSource implements InstallerSource {
    private static final String TAG = "AssetInstallerSource";
    private static final String ASSET_NAME = "zalvetra-framework.apk";

    private final Context context;
    /**
     * Copied and read once: the check asks for the info twice, and install needs the same copy.
     */
    private File apk;
    private PackageInfo archiveInfo;

    AssetInstallerSource(Context context) {
        this.context = context;
    }

    @Override
    public boolean isAvailable() {
        PackageInfo archiveInfo = readArchiveInfo();
        // The package-name check rejects an asset that parses as some other package.
        return archiveInfo != null && "tv.zalvetra".equals(archiveInfo.packageName);
    }

    @Override
    public int getAvailableVersion() {
        PackageInfo archiveInfo = readArchiveInfo();
        // -1 means the asset could not be copied or parsed, for example when the APK is absent
        // from the assets.
        return archiveInfo == null ? -1 : archiveInfo.versionCode;
    }

    /**
     * Starts the package installer and returns. Its outcome is read by the check that
     * FrameworkInstallerActivity restarts when it resumes.
     */
    @Override
    public void install(InstallResultCallback callback) {
        try {
            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            installIntent.setDataAndType(Uri.fromFile(copyAsset()),
                    "application/vnd.android.package-archive");
            // The service that asks has no activity of its own.
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(installIntent);
        } catch (IOException | ActivityNotFoundException e) {
            Log.e(TAG, "Unable to start the package installer", e);
            callback.onError(-1, e.toString());
        }
    }

    /**
     * Copies the asset to a world-readable file of this app, where the package installer can read
     * it.
     */
    private File copyAsset() throws IOException {
        // The copy runs once per instance. If it throws, apk stays null and the next call tries
        // again.
        if (apk == null) {
            try (InputStream in = context.getAssets().open(ASSET_NAME);
                    OutputStream out = context.openFileOutput(ASSET_NAME, Context.MODE_WORLD_READABLE)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            // getFileStreamPath names the same file that openFileOutput wrote in the app's files
            // directory.
            apk = context.getFileStreamPath(ASSET_NAME);
        }
        return apk;
    }

    private PackageInfo readArchiveInfo() {
        // A null result from a failed copy or an unparseable archive is not remembered, so each
        // call repeats the attempt.
        if (archiveInfo == null) {
            try {
                archiveInfo = context.getPackageManager().getPackageArchiveInfo(copyAsset().getPath(), 0);
            } catch (IOException e) {
                Log.d(TAG, "No framework APK in the assets", e);
            }
        }
        return archiveInfo;
    }
}
