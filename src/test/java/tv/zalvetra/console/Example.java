/*
 * Walks the library end to end against FrameworkStandIn. The framework is installed at the asset's
 * version, so the install check passes without a prompt. The wrapper activity then launches the
 * game activity with the launcher's extras, two metrics are logged and flushed, and a controller
 * row is written and read back.
 */
package tv.zalvetra.console;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import tv.zalvetra.FrameworkStandIn;
import tv.zalvetra.console.api.metrics.OuyaMetrics;
import tv.zalvetra.console.internal.MainWrapperActivity;
import tv.zalvetra.console.internal.hardware.controllerdata.ControllerServiceContentHelper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The library's example, run alone with `mvn -q test -Dtest=Example`; Robolectric is the host and
 * FrameworkStandIn the console framework. It prints; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws InterruptedException {
        Application application = RuntimeEnvironment.getApplication();
        FrameworkStandIn framework = FrameworkStandIn.serve(application);
        // Version 2 matches the APK in the assets, so the check ends with NO_UPDATE_REQUIRED and
        // shows no prompt.
        framework.install(2);

        // A game's manifest names its main activity in the wrapper's meta-data.
        ActivityInfo wrapperInfo = new ActivityInfo();
        wrapperInfo.packageName = application.getPackageName();
        wrapperInfo.name = MainWrapperActivity.class.getName();
        wrapperInfo.metaData = new Bundle();
        // The leading dot makes the name relative to the app's package.
        wrapperInfo.metaData.putString("ouya-wrapped-class", ".GameActivity");
        shadowOf(application.getPackageManager()).addOrUpdateActivity(wrapperInfo);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .putExtra("level", 3);
        MainWrapperActivity wrapper = Robolectric.buildActivity(MainWrapperActivity.class, launcher)
                .setup().get();
        // The wrapper finishes once it has launched the game. Idling runs the check's main-thread
        // posts, and the sleep gives real time to work that runs off the main looper.
        while (!wrapper.isFinishing()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // This is the intent the wrapper started, carrying level=3 copied from the launcher.
        Intent game = shadowOf(application).getNextStartedActivity();
        System.out.println("Wrapper launched " + game.getComponent().getClassName()
                + " with level=" + game.getIntExtra("level", 0));

        OuyaMetrics metrics = OuyaMetrics.getInstance();
        metrics.init(application);
        Bundle params = new Bundle();
        params.putInt("level", 3);
        metrics.logMetric("example-key", "loadLevel", params);
        metrics.logMetric("example-key", "quit", null);
        // Logged metrics wait for the framework service connection, which is delivered when the
        // main looper idles. shutdown follows so the singleton does not stay bound.
        shadowOf(Looper.getMainLooper()).idle();
        metrics.shutdown();
        System.out.println("Metrics received by the framework: " + framework.metricsService.received);

        ControllerServiceContentHelper controllers = new ControllerServiceContentHelper(application);
        controllers.insertBluetoothEntry("00:11:22:33:44:55", "Controller 1");
        // Player 1, descriptor-1 and input device 7 replace the -1 defaults that the insert left.
        controllers.updateBluetoothEntry("00:11:22:33:44:55", 1, "descriptor-1", 7);
        ControllerServiceContentHelper.BluetoothInfoByAddress controller =
                controllers.getBluetoothInfoByAddress("00:11:22:33:44:55");
        System.out.println("Controller 00:11:22:33:44:55: player " + controller.playerId
                + ", input device " + controller.inputDeviceId + ", name " + controller.bluetoothName);
    }
}
