/*
 * Drives FrameworkInstallerActivity through its dialogs against FrameworkStandIn, with no
 * framework installed unless a test installs one, so each check starts at the install prompt. Each
 * test starts a check through InstallStates and builds the activity from the intent the service
 * started. It then presses dialog buttons or cycles the lifecycle and reads the outcome the
 * listener recorded, such as "success NO_UPDATE_REQUIRED" or "failure -1 UPDATE_REQUIRED null".
 * Resuming the activity restarts the check, which is how the result of an install is seen.
 */
package tv.zalvetra.console.internal;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import tv.zalvetra.FrameworkStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FrameworkInstallerActivityTest {
    private Application application;
    private FrameworkStandIn framework;
    /**
     * Records the check's outcome as one string, which stays null until the listener hears it.
     */
    private final RecordingListener listener = new RecordingListener();

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        framework = FrameworkStandIn.serve(application);
    }

    /**
     * Runs the check until the service starts the activity, and builds the activity from that intent.
     */
    private ActivityController<FrameworkInstallerActivity> checkAndShowPrompt() throws InterruptedException {
        InstallStates.checkInstall(application, listener);
        return showNextStarted();
    }

    private ActivityController<FrameworkInstallerActivity> showNextStarted() throws InterruptedException {
        ActivityController<FrameworkInstallerActivity> controller = Robolectric.buildActivity(
                FrameworkInstallerActivity.class, RecordingListener.nextStartedActivity()).setup();
        // Idling runs pending main-thread work, so the dialog is up before the test inspects it.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static AlertDialog assertDialog(String title, String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    /**
     * Checks the button's label before clicking, then idles so the effects of the click run.
     */
    private static void click(AlertDialog dialog, int button, String text) {
        assertEquals(text, dialog.getButton(button).getText().toString());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void installShowsProgressStartsTheInstallerAndEndsOnResume() throws InterruptedException {
        ActivityController<FrameworkInstallerActivity> controller = checkAndShowPrompt();
        AlertDialog prompt = assertDialog("Console framework needed",
                "This game needs the console framework. Install it now?");
        assertEquals("Cancel", prompt.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        click(prompt, AlertDialog.BUTTON_POSITIVE, "Install");

        // The progress dialog stays up while the system installer runs.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // The installer intent points at the copied asset file, which must exist for the installer
        // to read it.
        Intent packageInstaller = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, packageInstaller.getAction());
        assertEquals("application/vnd.android.package-archive", packageInstaller.getType());
        assertTrue(new File(packageInstaller.getData().getPath()).isFile());

        // Version 2 is installed while the activity is paused. Resuming restarts the check, which
        // now needs no update, so it succeeds and finishes the activity.
        framework.install(2);
        controller.pause().resume();
        RecordingListener.idleUntil(() -> listener.outcome != null && controller.get().isFinishing());
        assertEquals("success NO_UPDATE_REQUIRED", listener.outcome);
    }

    @Test
    public void aRelaunchAfterAnUnfinishedInstallShowsThePromptAgain() throws InterruptedException {
        ActivityController<FrameworkInstallerActivity> controller = checkAndShowPrompt();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE, "Install");
        // The installer intent is consumed and the framework stays uninstalled, so the restarted
        // check asks again.
        shadowOf(application).getNextStartedActivity();
        controller.pause().resume();
        // The restarted check starts the activity anew, and its intent reaches the existing
        // activity through onNewIntent.
        Intent relaunch = RecordingListener.nextStartedActivity();
        // Android pauses a resumed activity before onNewIntent and resumes it after.
        controller.pause().newIntent(relaunch).resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertDialog("Console framework needed", "This game needs the console framework. Install it now?");
    }

    @Test
    public void theRestartWaitsForALateServiceConnection() throws InterruptedException {
        ActivityController<FrameworkInstallerActivity> controller = checkAndShowPrompt();
        ComponentName service = new ComponentName(application, FrameworkInstallerService.class);
        // The connection after the resume does not arrive within 100 ms.
        shadowOf(application).declareComponentUnbindable(service);
        controller.pause().resume();
        // 300 ms of looper time and 100 ms of real time pass without a connection, and the
        // activity must still be running rather than give up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Thread.sleep(100);
        assertFalse(controller.get().isFinishing());

        // The connection arrives late.
        controller.get().onServiceConnected(service,
                Robolectric.setupService(FrameworkInstallerService.class).onBind(null));
        assertEquals(FrameworkInstallerActivity.DisplayStates.OPTIONAL_DIALOG,
                RecordingListener.nextStartedActivity().getIntExtra("display_state", -1));
    }

    @Test
    public void cancelOnARequiredInstallFailsAndShowsCannotContinue() throws InterruptedException {
        ActivityController<FrameworkInstallerActivity> prompt = checkAndShowPrompt();
        // With no framework installed the update is required, so Cancel fails the check with error
        // -1 and UPDATE_REQUIRED as the message.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE, "Cancel");
        RecordingListener.idleUntil(() -> listener.outcome != null && prompt.get().isFinishing());
        assertEquals("failure -1 UPDATE_REQUIRED null", listener.outcome);

        // After the failure the service starts a second activity in the required state, which
        // shows the cannot-continue dialog.
        ActivityController<FrameworkInstallerActivity> failed = showNextStarted();
        assertEquals(FrameworkInstallerActivity.DisplayStates.REQUIRED_DIALOG,
                failed.getIntent().getIntExtra("display_state", -1));
        AlertDialog dialog = assertDialog("Console framework not installed",
                "This game cannot continue without the console framework.");
        click(dialog, AlertDialog.BUTTON_POSITIVE, "OK");
        RecordingListener.idleUntil(() -> failed.get().isFinishing());
    }

    @Test
    public void cancelOnASuggestedUpdateSucceeds() throws InterruptedException {
        // Version 1 meets the library's requirement but is older than the asset's version 2. So
        // the prompt offers an update, and Cancel still succeeds.
        framework.install(1);
        checkAndShowPrompt();
        AlertDialog prompt = assertDialog("Console framework needed",
                "A newer console framework is available for this game. Update it now?");
        click(prompt, AlertDialog.BUTTON_NEGATIVE, "Cancel");
        RecordingListener.idleUntil(() -> listener.outcome != null);
        assertEquals("success UPDATE_SUGGESTED", listener.outcome);
    }

    @Test
    public void installWithoutAPackageInstallerFails() throws InterruptedException {
        checkAndShowPrompt();
        // With checkActivities(true), startActivity throws ActivityNotFoundException when nothing
        // resolves the installer intent. The asset source reports that as error -1, which fails
        // the required check.
        shadowOf(application).checkActivities(true);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE, "Install");
        RecordingListener.idleUntil(() -> listener.outcome != null);
        assertEquals("failure -1 UPDATE_REQUIRED null", listener.outcome);
        assertEquals(FrameworkInstallerActivity.DisplayStates.REQUIRED_DIALOG,
                shadowOf(application).getNextStartedActivity().getIntExtra("display_state", -1));
    }

    @Test
    public void unknownStateFinishesAndBackAndAAreConsumed() {
        FrameworkInstallerActivity activity = Robolectric.buildActivity(FrameworkInstallerActivity.class,
                new Intent().putExtra("display_state", 2)).setup().get();
        assertTrue(activity.isFinishing());
        // Back and A are consumed on both key down and key up even while the activity is
        // finishing; B is not consumed.
        for (int keyCode : new int[] {KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_A}) {
            assertTrue(activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
            assertTrue(activity.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode)));
        }
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_B, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B)));
    }
}
