/*
 * Checks MainWrapperActivity, which waits for the install check and then launches the activity
 * named by its ouya-wrapped-class meta-data, copying the launching intent's action, data and
 * extras. Names resolve against the app package. For example, ".Main" becomes
 * tv.zalvetra.console.Main and "com.game.Main" becomes tv.zalvetra.console.com.game.Main, while a
 * name already inside the package is kept as it is. A cancelled required install, or absent
 * meta-data, makes the wrapper finish without launching the game.
 */
package tv.zalvetra.console.internal;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import tv.zalvetra.FrameworkStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainWrapperActivityTest {
    private Application application;
    private FrameworkStandIn framework;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        framework = FrameworkStandIn.serve(application);
    }

    /**
     * Declares the wrapper with the given ouya-wrapped-class (none when null) and launches it.
     */
    private MainWrapperActivity launchWrapper(String wrappedClass) {
        ActivityInfo info = new ActivityInfo();
        info.packageName = application.getPackageName();
        info.name = MainWrapperActivity.class.getName();
        // With a null name the activity gets no meta-data Bundle at all, not an empty one.
        if (wrappedClass != null) {
            info.metaData = new Bundle();
            info.metaData.putString("ouya-wrapped-class", wrappedClass);
        }
        // The wrapper reads its meta-data from the ActivityInfo registered here.
        shadowOf(application.getPackageManager()).addOrUpdateActivity(info);
        // Action, data and the level extra are all set, so the tests can see each one copied into
        // the game's intent.
        Intent launcher = new Intent(Intent.ACTION_MAIN, Uri.parse("game:level")).putExtra("level", 3);
        return Robolectric.buildActivity(MainWrapperActivity.class, launcher).setup().get();
    }

    private Intent launchedGame(String wrappedClass) throws InterruptedException {
        MainWrapperActivity wrapper = launchWrapper(wrappedClass);
        // The wrapper finishes after it launches the game or gives up, so its finishing marks the
        // end of the check.
        RecordingListener.idleUntil(wrapper::isFinishing);
        return shadowOf(application).getNextStartedActivity();
    }

    @Test
    public void launchesTheWrappedClassWithTheIntentAfterTheCheck() throws InterruptedException {
        framework.install(2);
        Intent game = launchedGame(".Main");
        assertEquals("tv.zalvetra.console.Main", game.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, game.getAction());
        assertEquals("game:level", game.getDataString());
        assertEquals(3, game.getIntExtra("level", 0));
        assertTrue((game.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void wrappedNamesResolveAgainstThePackage() throws InterruptedException {
        framework.install(2);
        // A dotted name outside the package is still prefixed with the package, not taken as fully
        // qualified.
        assertEquals("tv.zalvetra.console.com.game.Main",
                launchedGame("com.game.Main").getComponent().getClassName());
        assertEquals("tv.zalvetra.console.game.Main",
                launchedGame("tv.zalvetra.console.game.Main").getComponent().getClassName());
    }

    @Test
    public void finishesWithoutLaunchingWhenTheRequiredInstallIsCancelled() throws InterruptedException {
        MainWrapperActivity wrapper = launchWrapper(".Main");
        // No framework is installed, so the wrapper's check starts the installer activity, and
        // building that activity shows the required prompt.
        Robolectric.buildActivity(FrameworkInstallerActivity.class, RecordingListener.nextStartedActivity()).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        RecordingListener.idleUntil(wrapper::isFinishing);
        // The only activity started is the installer; the game is never launched.
        assertEquals(FrameworkInstallerActivity.class.getName(),
                shadowOf(application).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(application).getNextStartedActivity());
    }

    @Test
    public void finishesWithoutTheWrappedClassMetaData() {
        // Without the meta-data the wrapper is already finishing when setup returns.
        assertTrue(launchWrapper(null).isFinishing());
    }
}
