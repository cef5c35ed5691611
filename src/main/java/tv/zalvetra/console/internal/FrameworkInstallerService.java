/*
 * Checks the installed framework version and, when needed, drives an install through a short-lived
 * prompt activity. A client's startCheck records its listener and, unless a check is already
 * running, runs checkInstallState on a new thread. That check compares the installed version of
 * the tv.zalvetra package with a required version from manifest config and an available version
 * from the installer. Up to date results finish at once; otherwise FrameworkInstallerActivity is
 * launched and the user's choice comes back through install or finishInstall. finishInstall
 * reports to the collected listeners, broadcasts "finish", resets all check state and stops the
 * service.
 */
package tv.zalvetra.console.internal;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import tv.zalvetra.console.internal.InstallStates.InstallState;

/**
 * Implements the Framework-provided check and update service.
 * 
 * This service provides stubs for checking a remote source for updated
 * Framework versions and, when available and necessary, triggering an update.
 * If an update is not available or not necessary, the service will attempt to
 * immediately respond that the Framework is up to date. Otherwise, an Activity
 * is launched to handle the user interaction and other details.
 */
public class FrameworkInstallerService extends Service {
    private static final String TAG = "FrameworkInstallService";

    /**
     * Created on demand by checkInstallState and dropped by doReset, so each check starts with a
     * fresh installer.
     */
    private InstallerSource installer;
    private InstallerBinder binder;
    /**
     * Guarded by the service monitor in startCheck and finishInstall; set before the check thread
     * starts, so concurrent startCheck calls only add their listeners.
     */
    private boolean checkInProgress = false;
    /**
     * Collects every listener that joins the current check; notifySuccess or notifyFailure calls
     * them once and clears the list. Guarded by its own lock.
     */
    private final List<InstallerListener> listeners = new ArrayList<InstallerListener>();
    /**
     * Pid of the remote client that started the check, or null when it started in this process;
     * isCallerRunning tests it.
     */
    private Integer callingPid = null;
    private InstallState installState = InstallState.UNKNOWN;
    /**
     * All three versions read -1 until a check fills them in; installedVersion also stays -1 when
     * the package is absent.
     */
    private int installedVersion = -1;
    private int requiredVersion = -1;
    private int availableVersion = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        binder = new InstallerBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if its process is killed while
        // started.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * The binder for {@link FrameworkInstallerService}.
     */
    private class InstallerBinder extends IFrameworkInstaller.Stub {
        @Override
        public void startCheck(InstallerListener listener) {
            addListener(listener);
            synchronized (FrameworkInstallerService.this) {
                if (checkInProgress) {
                    Log.d(TAG, "Check already in progress");
                } else {
                    int pid = Binder.getCallingPid();
                    if (pid != android.os.Process.myPid()) {
                        // remember who called us, but ignore calls via our
                        // local binding
                        callingPid = pid;
                    }

                    checkInProgress = true;

                    // The check reads package info and preferences and may launch an activity, so
                    // it runs off the binder thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            checkInstallState();
                        }
                    }).start();
                }
            }
        }

        @Override
        public void install() {
            // Needs a check since the last reset, since startInstall uses the installer that
            // checkInstallState created.
            startInstall();
        }

        @Override
        public void reset() {
            doReset();
        }

        @Override
        public void restart() {
            // Unlike startCheck, this runs the check synchronously on the calling binder thread
            // and leaves checkInProgress and callingPid as they are.
            restartCheck();
        }

        @Override
        public void finishInstall() {
            finishInstallNow();
        }
    }

    // Service Implementation
    private void addListener(InstallerListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    private void notifySuccess(String response) {
        Log.d(TAG, "Notifying success");
        synchronized (listeners) {
            if (isCallerRunning()) {
                // A RemoteException from one listener is ignored, so the remaining listeners are
                // still called.
                for (InstallerListener listener : listeners) {
                    try {
                        Log.d(TAG, "Calling listener success");
                        listener.onSuccess(response);
                    } catch (RemoteException e) {
                    }
                }
            } else {
                // When the calling process is gone, an ACTION_MAIN broadcast scoped to this
                // package goes out instead of the callbacks.
                sendMainBroadcast();
            }

            listeners.clear();
            sendFinishBroadcast();
        }
    }

    private void notifyFailure() {
        Log.d(TAG, "Notifying failure");
        synchronized (listeners) {
            if (isCallerRunning()) {
                for (InstallerListener listener : listeners) {
                    try {
                        Log.d(TAG, "Calling listener failure");
                        // The failure code is always -1 and the message is the state name; when
                        // the caller is gone, nobody is told and the list is just cleared.
                        listener.onFailure(-1, installState.toString(), null);
                    } catch (RemoteException e) {
                    }
                }
            }
            listeners.clear();
            sendFinishBroadcast();
        }
    }

    private void sendFinishBroadcast() {
        Intent finishBroadcast = new Intent("finish");
        // Limited to this package; the prompt activity finishes when it receives this action.
        finishBroadcast.setPackage(getPackageName());
        sendBroadcast(finishBroadcast);
    }

    /**
     * Every check ends here. The state must be reported before doReset overwrites it:
     * UPDATE_REQUIRED notifies failure (which broadcasts "finish") and then launches the
     * cannot-continue dialog, while every other state broadcasts INSTALL_SUCCESS and reports
     * success with the state's name.
     */
    public void finishInstall() {
        Log.d(TAG, "finishInstall(" + installState + ")");
        if (installState == InstallState.UPDATE_REQUIRED) {
            notifyFailure();
            showRequiredDialog();
        } else {
            Intent successIntent = new Intent("tv.zalvetra.action.INSTALL_SUCCESS");
            successIntent.setPackage(getPackageName());
            sendBroadcast(successIntent);
            notifySuccess(installState.toString());
        }

        // Cleared under the same monitor startCheck uses, so the next startCheck starts a new
        // check.
        synchronized (this) {
            doReset();
            callingPid = null;
            checkInProgress = false;

            Log.d(TAG, "Stopping");
            stopSelf();
        }
    }

    /**
     * Examples: installed 7, required 7 and nag not due gives NO_UPDATE_REQUIRED without
     * consulting the installer; installed 7, required 7, nag due, available 8 gives
     * UPDATE_SUGGESTED; installed 5, required 7, available 8 gives UPDATE_REQUIRED. With no
     * installer, installed 5 and required 7 also gives UPDATE_REQUIRED and ends at once with the
     * cannot-continue dialog.
     */
    private void checkInstallState() {
        Log.d(TAG, String.format("Bound from pid: %d", Binder.getCallingPid()));

        if (installer == null) {
            installer = InstallerFactory.create(this);
        }

        installedVersion = getInstalledVersion(this);
        requiredVersion = getRequiredVersion();

        Log.d(TAG, "Currently installed: " + installedVersion + ", required: " + requiredVersion);
        if (requiredVersion <= installedVersion && !isNagDue()) {
            installState = InstallState.NO_UPDATE_REQUIRED;
            finishInstall();
        } else if (installer.isAvailable()) {
            availableVersion = installer.getAvailableVersion();

            Log.d(TAG, "Available: " + availableVersion);

            if (installedVersion < requiredVersion) {
                installState = InstallState.UPDATE_REQUIRED;
                // UPDATE_REQUIRED still opens the optional prompt; if the user cancels,
                // finishInstall sees this state and shows the cannot-continue dialog.
                showOptionalDialog();
            } else if (installedVersion < availableVersion) {
                installState = InstallState.UPDATE_SUGGESTED;
                showOptionalDialog();
            } else {
                Log.d(TAG,
                        String.format("Up to date!  Installed: %d, Available: %d",
                                installedVersion, availableVersion));
                installState = InstallState.NO_UPDATE_REQUIRED;
                finishInstall();
            }
        } else {
            Log.d(TAG, "Installation method unavailable.");
            if (requiredVersion <= installedVersion) {
                // the current version is acceptable and our installer isn't
                // available, so just skip checks
                installState = InstallState.NO_UPDATE_REQUIRED;
            } else {
                installState = InstallState.UPDATE_REQUIRED;
            }
            finishInstall();
        }
    }

    private void startInstall() {
        installer.install(new InstallResultHandler());
    }

    private class InstallResultHandler implements InstallResultCallback {
        @Override
        public void onResult(boolean success) {
            // A false result calls nothing, so the check stays open and the progress dialog
            // remains.
            if (success) {
                finishInstall();
            }
        }

        @Override
        public void onError(int errorCode, String errorString) {
            // The outcome depends on the current state: UPDATE_REQUIRED reports failure, while
            // UPDATE_SUGGESTED reports success.
            finishInstall();
        }
    }

    /**
     * Due when now >= the "updated" time stored by tv.zalvetra plus nagUserDays days. nagUserDays
     * defaults to 1, negative values become 0, and unparseable values keep the default. A missing
     * package or key reads as 0, which makes the nag due.
     */
    boolean isNagDue() {
        boolean nagDue = false;

        // Determine install nag config
        long nagIntervalMillis = 0L;
        int nagUserDays = 1;
        try {
            String nagUserDaysManifest =
                    ManifestConfig.getValue(this, "tv.zalvetra.installer.nagUserDays");
            if (nagUserDaysManifest != null && nagUserDaysManifest.length() != 0) {
                // A value such as "abc" throws here, and the catch keeps the default of 1 day.
                nagUserDays = Integer.parseInt(nagUserDaysManifest);
            }
            if (nagUserDays < 0) {
                nagUserDays = 0;
            }
        } catch (NumberFormatException e) {
            Log.w(TAG, "Unable to parse tv.zalvetra.installer.nagUserDays", e);
        }

        // The long cast comes first so large counts cannot overflow int: 1 day is 86,400,000 ms,
        // and 25 days is 2,160,000,000 ms, which exceeds Integer.MAX_VALUE.
        nagIntervalMillis =
                (long) nagUserDays * 24 // hours
                        * 60 // minutes
                        * 60 // seconds
                        * 1000; // milliseconds

        // Check if we should be nagging the user
        long previousUpdatePromptMillis = 0L;
        long nowMillis = System.currentTimeMillis();

        // Check config
        try {
            // Reads the "oe_installed" preferences of the tv.zalvetra package through a package
            // context.
            Context frameworkContext = createPackageContext("tv.zalvetra", 0);
            SharedPreferences frameworkInfo =
                    frameworkContext.getSharedPreferences("oe_installed", MODE_WORLD_READABLE);
            if (frameworkInfo != null) {
                previousUpdatePromptMillis = frameworkInfo.getLong("updated", 0L);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // can't read it, just leave it at the default
        }

        // With "updated" at time T and 1 day configured, the nag is due from T + 86,400,000 ms on;
        // a stored 0 makes it due at once.
        if (nowMillis >= previousUpdatePromptMillis + nagIntervalMillis) {
            nagDue = true;
        }

        return nagDue;
    }

    private static PackageInfo getOuyaPackageInfo(Context context) {
        PackageManager packages = context.getPackageManager();
        // Null when the package is not installed.
        PackageInfo frameworkInfo = null;
        try {
            frameworkInfo =
                    packages.getPackageInfo("tv.zalvetra",
                            PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            // no info for you!
        }

        return frameworkInfo;
    }

    static int getInstalledVersion(Context context) {
        // -1 when tv.zalvetra is not installed. Callers derive the is_update extra from this.
        int installedVersion = -1;
        PackageInfo frameworkInfo = getOuyaPackageInfo(context);
        if (frameworkInfo != null) {
            installedVersion = frameworkInfo.versionCode;
        }

        return installedVersion;
    }

    /**
     * Defaults to 1 when the config value is absent, empty or not an integer: "12" gives 12, "abc"
     * gives 1.
     */
    int getRequiredVersion() {
        String manifestRequiredVersion =
                ManifestConfig.getValue(this, "tv.zalvetra.installer.requiredVersion");
        int requiredVersion = 1;
        if (manifestRequiredVersion != null && manifestRequiredVersion.length() > 0) {
            try {
                requiredVersion = Integer.parseInt(manifestRequiredVersion);
            } catch (NumberFormatException e) {
                Log.w(TAG, "Unable to parse required version", e);
            }
        }

        return requiredVersion;
    }

    public void finishInstallNow() {
        finishInstall();
    }

    /**
     * Leaves installState as NO_UPDATE_REQUIRED, not UNKNOWN, and drops the installer so the next
     * check creates a new one.
     */
    public void doReset() {
        Log.d(TAG, "doReset");
        checkInProgress = false;
        installState = InstallState.NO_UPDATE_REQUIRED;
        installer = null;
        requiredVersion = -1;
        installedVersion = -1;
        availableVersion = -1;
    }

    /**
     * Runs the check on the caller's thread; the activity calls it from a background task after a
     * pause.
     */
    public void restartCheck() {
        doReset();
        checkInstallState();
    }

    // Display Regulation
    private void showRequiredDialog() {
        Log.d(TAG, "displayRequiredDialog(" + installState + ")");

        Intent promptIntent = new Intent(this, FrameworkInstallerActivity.class);
        // CLEAR_TASK with NEW_TASK gives the cannot-continue dialog a fresh task. The "finish"
        // broadcast sent just before by notifyFailure is meant for the prompt.
        promptIntent
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                        | Intent.FLAG_ACTIVITY_NO_USER_ACTION
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        promptIntent
                .putExtra("display_state", FrameworkInstallerActivity.DisplayStates.REQUIRED_DIALOG);
        promptIntent.putExtra("is_required", true);
        // is_update is true whenever the package is installed, at any version.
        promptIntent.putExtra("is_update", getInstalledVersion(this) != -1);

        startActivity(promptIntent);
    }

    private void showOptionalDialog() {
        Log.d(TAG, "promptUserForInstall(" + installState + ")");

        Intent promptIntent = new Intent(this, FrameworkInstallerActivity.class);
        // Sent while checkInProgress stays true; the check only ends when the user's choice leads
        // to finishInstall.
        promptIntent
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                        | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        promptIntent.putExtra("display_state",
                FrameworkInstallerActivity.DisplayStates.OPTIONAL_DIALOG);
        promptIntent.putExtra("is_required",
                requiredVersion < availableVersion);
        promptIntent.putExtra("is_update", getInstalledVersion(this) != -1);

        startActivity(promptIntent);
    }

    private boolean isCallerRunning() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
        // A null callingPid means the caller is this process, which is running.
        boolean isCallerRunning = callingPid == null;
        for (ActivityManager.RunningAppProcessInfo procInfo : procInfos) {
            if (callingPid != null && procInfo.pid == callingPid) {
                isCallerRunning = true;
                break;
            }
        }

        return isCallerRunning;
    }

    private void sendMainBroadcast() {
        // ACTION_MAIN sent as a broadcast, not an activity start, and scoped to this package.
        Intent launchIntent = new Intent(Intent.ACTION_MAIN);
        launchIntent.setPackage(getPackageName());

        sendBroadcast(launchIntent);
    }
}
