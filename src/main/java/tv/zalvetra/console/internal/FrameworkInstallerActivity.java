/*
 * Drives the on-screen part of the framework install check: it reads a display state and an update
 * flag from the intent that launched it, and on each resume shows an install prompt, a
 * cannot-continue dialog or a progress dialog, or finishes. It binds to FrameworkInstallerService
 * on every resume and unbinds on every pause. After a pause, the next resume dismisses any dialogs
 * and asks the service to restart its check, and the service then relaunches this activity with a
 * fresh state. A "finish" broadcast from the service closes it, and the back and A keys are
 * consumed so they cannot dismiss it.
 */
package tv.zalvetra.console.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.LinearLayout;

import java.util.Locale;
import java.util.MissingResourceException;

import tv.zalvetra.console.internal.resources.LocalizedStrings;

/**
 * Implementation of activity for prompting the installation of an updated
 * framework.
 */
public class FrameworkInstallerActivity extends Activity implements ServiceConnection {
    private static final String TAG = "FrameworkInstallActivit";
    /**
     * Must match the "display_state" extra that FrameworkInstallerService writes when it launches
     * this activity.
     */
    private static final String DISPLAY_STATE_KEY = "display_state";

    /**
     * Always this activity; it gives the progress dialog a context from inside posted Runnables.
     */
    private Context hostContext;
    /**
     * Set in onServiceConnected and cleared on pause or disconnect; while it is null, calls go
     * through runWhenBound, which waits for it.
     */
    private IFrameworkInstaller installer;
    /**
     * True from the bindService request until unbindInstallerService or a disconnect, so repeated
     * resumes issue only one bind even before the connection arrives.
     */
    private boolean serviceBound;
    private ProgressDialog progressDialog;
    private AlertDialog alertDialog;
    /**
     * HIDDEN is also the default when the extra is absent, and onResume finishes on it.
     */
    private int displayState = DisplayStates.HIDDEN;
    private boolean isRequired = true;
    /**
     * Selects the update wording instead of the install wording in both dialogs.
     */
    private boolean isUpdate = false;
    /**
     * Set in onPause and cleared by onNewIntent or once the restart runs; while set, the next
     * onResume restarts the check instead of showing a dialog.
     */
    private boolean wasPaused = false;
    private LocalizedStrings stringResources;
    /**
     * Registered on the application context in onCreate. Null once it has unregistered itself.
     */
    private BroadcastReceiver finishReceiver;

    // Standard Activity Functions
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent sourceIntent = getIntent();
        if (sourceIntent != null) {
            // With no intent the defaults stay, so displayState is HIDDEN and onResume finishes at
            // once.
            readIntentExtras(sourceIntent);
        }

        hostContext = this;

        Log.v(TAG, "onCreate");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        setContentView(layout, layoutParams);

        Window window = getWindow();
        // Only the dialogs are visible over whatever is behind.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Log.v(TAG, "Initializing resource bundle");
        LocalizedStrings.initialize();
        if (stringResources == null) {
            // Tries the default locale first, and on MissingResourceException falls back to the
            // root-locale bundle.
            try {
                stringResources = LocalizedStrings.load("strings", Locale.getDefault());
            } catch (MissingResourceException e) {
                Log.i(TAG, "Unable to find string resources for locale: " + Locale.getDefault());
                stringResources = LocalizedStrings.load("strings", Locale.ROOT);
            }
        }

        if (savedInstanceState != null && savedInstanceState.containsKey("in_progress")) {
            // already in progress; nothing is restored here
        }

        // Register ourselves for special events that we need. At the moment,
        // this is just a finish() call
        getApplicationContext().registerReceiver(finishReceiver = new BroadcastReceiver() {
            // Unregisters through the context it was registered on and nulls the field, so
            // onDestroy does not unregister it a second time, which Android rejects with an
            // IllegalArgumentException.
            @Override
            public void onReceive(Context context, Intent intent) {
                context.unregisterReceiver(this);
                finishReceiver = null;
                finish();
            }
        }, new IntentFilter("finish"));
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        // onResume follows onNewIntent, so the dialog for the new display state is chosen there. The
        // pause before a new intent is not one that restarts the check.
        readIntentExtras(newIntent);
        wasPaused = false;
    }

    private void readIntentExtras(Intent sourceIntent) {
        // Missing extras fall back to HIDDEN, required and not an update.
        displayState = sourceIntent.getIntExtra(DISPLAY_STATE_KEY, DisplayStates.HIDDEN);
        isRequired = sourceIntent.getBooleanExtra("is_required", true);
        isUpdate = sourceIntent.getBooleanExtra("is_update", false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A no-op when a bind is already pending or established.
        bindInstallerService();

        Log.d(TAG, "Resuming");

        if (wasPaused) {
            // hide progress, prompt dialogs, etc
            hideProgress();
            // Dismissed and dropped so that the dialog shown after the restart is the only one
            // referenced.
            if (alertDialog != null) {
                if (alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                alertDialog = null;
            }

            // push the restart work into a background task
            runWhenBound(new Runnable() {
                @Override
                public void run() {
                    // Cleared only once the binder is available, so a pause that lands before the
                    // binding leaves it set for the next resume.
                    wasPaused = false;
                    // restart() runs the service's whole check through restartCheck, so the call
                    // can block; it is made from a background task and not on the main thread.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                // reset and start the check, which will update
                                // the service's state with the dialogs, if
                                // appropriate
                                if (installer != null) {
                                    installer.restart();
                                } else {
                                    Log.e(TAG, "Something went wrong with our service binding.");
                                    finish();
                                }
                            } catch (RemoteException e) {
                                Log.e(TAG, "Exception while attempting to restart the check", e);
                            }

                            return null;
                        }
                    }.execute();
                }
            });
        } else {
            // OPTIONAL_DIALOG (1) prompts, REQUIRED_DIALOG (4) shows the cannot-continue dialog,
            // FINISH (5) closes, PROGRESS_SCREEN (3) shows progress; HIDDEN (0) or any other value
            // logs and finishes.
            if (displayState == DisplayStates.OPTIONAL_DIALOG) {
                showInstallPrompt();
            } else if (displayState == DisplayStates.REQUIRED_DIALOG) {
                showInstallFailed();
            } else if (displayState == DisplayStates.FINISH) {
                finish();
            } else if (displayState == DisplayStates.PROGRESS_SCREEN) {
                showProgress();
            } else {
                Log.w(TAG, "Unknown state when resuming activity: " + displayState);
                finish();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The binding is dropped on every pause; onResume binds again, and wasPaused makes it
        // restart the check.
        unbindInstallerService();
        wasPaused = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when the receiver has already unregistered itself on a "finish" broadcast.
        if (finishReceiver != null) {
            getApplicationContext().unregisterReceiver(finishReceiver);
            finishReceiver = null;
        }
    }

    private void bindInstallerService() {
        if (!serviceBound) {
            // serviceBound is set whatever bindService returns. BIND_ABOVE_CLIENT ranks the
            // service as more important than this activity.
            bindService(new Intent(this, FrameworkInstallerService.class), this, Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT);
            serviceBound = true;
        }
    }

    private void unbindInstallerService() {
        // Both fields are cleared afterwards, so a second call makes no unbind.
        if (serviceBound || installer != null) {
            unbindService(this);
        }

        serviceBound = false;
        installer = null;
    }

    /**
     * Polls every 100 ms on the main looper until onServiceConnected sets installer, asking for
     * the bind again on each try; a connection arriving after 250 ms runs the task on about the
     * third retry, at roughly 300 ms. It keeps retrying until the binder arrives.
     */
    private void runWhenBound(final Runnable runner) {
        bindInstallerService();

        if (installer != null) {
            runner.run();
        } else {
            // if we try to run before we bind, just try again in a short
            // while...
            (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
                @Override
                public void run() {
                    runWhenBound(runner);
                }
            }, 100L);
        }
    }

    // Service Binding
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        installer = IFrameworkInstaller.Stub.asInterface(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        installer = null;
        serviceBound = false;
    }

    // State Management
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // currently no state is saved here
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // currently no state is restored here
    }

    // Handle controller input to intercept the back button.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true for BACK or A consumes both the down and the up event, so neither reaches
        // default handling; other keys go to super.
        return isBackKey(event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return isBackKey(event) || super.onKeyUp(keyCode, event);
    }

    private boolean isBackKey(KeyEvent event) {
        boolean result = false;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_A:
                result = true;
                break;
        }
        return result;
    }

    private void showDialog(final AlertDialog.Builder builder) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Created and shown on the UI thread, because callers such as the resume path may
                // run elsewhere.
                alertDialog = builder.create();
                alertDialog.show();
            }
        });
    }

    // String Functions
    void showInstallPrompt() {
        // Without isUpdate, the required-install message is also the prompt text.
        final String requiredMessage = stringResources.getString("framework_install_required_message");
        String installMessage =
                isUpdate ? stringResources.getString("framework_update_required_message") : requiredMessage;

        // invoked when the install dialog's cancel button is pressed
        class CancelClickListener implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Ends the check in the service: an UPDATE_REQUIRED state is reported as a
                    // failure and the cannot-continue dialog is launched, while any other state is
                    // reported as a success.
                    installer.finishInstall();
                } catch (RemoteException e) {
                    Log.e(TAG, "Exception while cancelling", e);
                }
            }
        }
        // invoked when the install dialog's install button is pressed
        class InstallClickListener implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Waits for the binder, then shows progress before starting the install; the
                // service calls finishInstall when the installer reports success or an error.
                runWhenBound(new Runnable() {
                    @Override
                    public void run() {
                        showProgress();
                        try {
                            installer.install();
                        } catch (RemoteException e) {
                            Log.e(TAG, "Exception while installing", e);
                        }
                    }
                });
            }
        }
        CancelClickListener cancelListener = new CancelClickListener();
        // Not cancelable, so only the install or cancel button closes the prompt.
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this).setTitle(stringResources.getString("framework_install_prompt_title"))
                        .setCancelable(false).setMessage(installMessage)
                        .setPositiveButton(stringResources.getString("install"), new InstallClickListener())
                        .setNegativeButton(stringResources.getString("cancel"), cancelListener);

        Log.d(TAG, "Showing dialog");
        showDialog(builder);
    }

    void showInstallFailed() {
        // The binding is dropped before the dialog, since the only way forward from here is
        // finishing.
        unbindInstallerService();

        // shown, for example, if the install doesn't succeed
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(stringResources.getString("framework_install_failed_prompt_title"));
        builder.setMessage(isUpdate ?
                stringResources.getString("update_required_cannot_continue_message") :
                stringResources.getString("install_required_cannot_continue_message"));
        builder.setCancelable(false);
        builder.setPositiveButton(stringResources.getString("ok"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Runs 200 ms after OK is pressed.
                        finish();
                    }
                }, 200L);
            }
        });

        showDialog(builder);
    }

    void showProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Indeterminate and not cancelable; kept in the field so hideProgress can dismiss
                // it.
                progressDialog =
                        ProgressDialog.show(hostContext, stringResources.getString("framework_installing_progress_title"),
                                stringResources.getString("framework_installing_progress_message"), true, false);
            }
        });
    }

    void hideProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A no-op when no progress dialog is showing.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });
    }

    /**
     * Values carried in the "display_state" extra. The service sends OPTIONAL_DIALOG and
     * REQUIRED_DIALOG, and onResume maps each value to a dialog or to finish.
     */
    final static class DisplayStates {
        final static int HIDDEN = 0;
        final static int OPTIONAL_DIALOG = 1;
        final static int REQUIRED_DIALOG = 4;
        final static int FINISH = 5;
        final static int PROGRESS_SCREEN = 3;

        private DisplayStates() {
        }
    }
}
