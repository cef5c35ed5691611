/*
 * serve must run before anything binds to these services or queries the provider, because it
 * registers the binders and creates the provider. install only adds the package, through which the
 * provider opens its rows on first use.
 */
package tv.zalvetra;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IBinder;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;

import tv.zalvetra.console.internal.FrameworkInstallerService;
import tv.zalvetra.console.service.controllerdata.ControllerDataProvider;
import tv.zalvetra.console.service.iap.IapService;
import tv.zalvetra.console.service.metrics.MetricsService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the console framework (package tv.zalvetra), which can't be had here: the one place
 * that puts it into Robolectric. It serves the framework's metrics and IAP services and its
 * controller-data provider, installs the package on request, and does the host's part that
 * Robolectric doesn't: serving the library's own FrameworkInstallerService to bindService, with
 * no onServiceDisconnected on unbind.
 */
public class FrameworkStandIn {
    public static final String PACKAGE = "tv.zalvetra";

    public final MetricsService metricsService = new MetricsService();
    private final Application application;

    private FrameworkStandIn(Application application) {
        this.application = application;
    }

    /**
     * Serves the services and the provider. The package itself stays uninstalled until install.
     */
    public static FrameworkStandIn serve(Application application) {
        FrameworkStandIn standIn = new FrameworkStandIn(application);
        ShadowApplication host = shadowOf(application);
        // As on Android, unbindService does not call onServiceDisconnected.
        host.setUnbindServiceCallsOnServiceDisconnected(false);
        serve(host, new ComponentName(PACKAGE, "tv.zalvetra.console.service.metrics.MetricsService"),
                standIn.metricsService);
        serve(host, new ComponentName(PACKAGE, "tv.zalvetra.console.service.iap.IapService"),
                new IapService());
        Robolectric.buildContentProvider(ControllerDataProvider.class).create("tv.zalvetra.controllerdata");
        serve(host, new ComponentName(application, FrameworkInstallerService.class),
                Robolectric.setupService(FrameworkInstallerService.class).onBind(null));
        return standIn;
    }

    private static void serve(ShadowApplication host, ComponentName name, IBinder binder) {
        host.setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name, binder);
    }

    /**
     * Installs the framework package at versionCode, targeting SDK 16 with a writable data folder,
     * so its oe_installed preferences can be opened MODE_WORLD_READABLE through createPackageContext.
     */
    public void install(int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.targetSdkVersion = 16;
        info.applicationInfo.dataDir = application.getDir(PACKAGE, Context.MODE_PRIVATE).getPath();
        shadowOf(application.getPackageManager()).installPackage(info);
    }
}
