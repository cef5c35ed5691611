/*
 * Checks the outcome of InstallStates.checkInstall against the framework version that
 * FrameworkStandIn reports; the APK in the assets is version 2. A matching version succeeds
 * without starting an activity. An absent or older framework starts FrameworkInstallerActivity in
 * the optional dialog state with no outcome yet. Its extras tell an update from an install and say
 * whether the install is required.
 */
package tv.zalvetra.console.internal;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.zalvetra.FrameworkStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InstallStatesTest {
    private Application application;
    private FrameworkStandIn framework;
    private final RecordingListener listener = new RecordingListener();

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        framework = FrameworkStandIn.serve(application);
    }

    private Intent checkUntilPrompt() throws InterruptedException {
        InstallStates.checkInstall(application, listener);
        // The outcome must still be null here, because the check waits on the dialog before
        // answering.
        Intent prompt = RecordingListener.nextStartedActivity();
        assertEquals(FrameworkInstallerActivity.class.getName(), prompt.getComponent().getClassName());
        assertEquals(FrameworkInstallerActivity.DisplayStates.OPTIONAL_DIALOG, prompt.getIntExtra("display_state", -1));
        assertNull(listener.outcome);
        return prompt;
    }

    @Test
    public void frameworkAtTheAssetVersionNeedsNoUpdate() throws InterruptedException {
        // This is the same version as the asset, so nothing is offered.
        framework.install(2);
        InstallStates.checkInstall(application, listener);
        RecordingListener.idleUntil(() -> listener.outcome != null);
        assertEquals("success NO_UPDATE_REQUIRED", listener.outcome);
        assertNull(shadowOf(application).getNextStartedActivity());
    }

    @Test
    public void missingFrameworkPromptsForInstall() throws InterruptedException {
        Intent prompt = checkUntilPrompt();
        assertFalse(prompt.getBooleanExtra("is_update", true));
        // The library requires version 1, and the asset offers version 2.
        assertTrue(prompt.getBooleanExtra("is_required", false));
    }

    @Test
    public void olderFrameworkPromptsForUpdateWhenTheNagIsDue() throws InterruptedException {
        // Version 1 is older than the asset's version 2, and with no update time recorded the
        // prompt is due.
        framework.install(1);
        assertTrue(checkUntilPrompt().getBooleanExtra("is_update", false));
    }

    @Test
    public void nagIntervalComesFromTheUpdatedTimeAndTheManifest() throws Exception {
        framework.install(1);
        // The updated time lives in the framework package's oe_installed preferences. Setting it
        // to now puts the next nag out of reach, so the check succeeds silently.
        application.createPackageContext(FrameworkStandIn.PACKAGE, 0)
                .getSharedPreferences("oe_installed", Context.MODE_PRIVATE).edit()
                .putLong("updated", System.currentTimeMillis()).commit();
        InstallStates.checkInstall(application, listener);
        RecordingListener.idleUntil(() -> listener.outcome != null);
        assertEquals("success NO_UPDATE_REQUIRED", listener.outcome);
        assertNull(shadowOf(application).getNextStartedActivity());

        // aapt stores android:value="0" as an Integer.
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName())
                .applicationInfo.metaData.putInt("tv.zalvetra.installer.nagUserDays", 0);
        // The outcome is reset because checkUntilPrompt requires it to be empty.
        listener.outcome = null;
        assertTrue(checkUntilPrompt().getBooleanExtra("is_update", false));
    }
}
