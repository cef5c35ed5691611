/*
 * Static check for whether the console framework package is installed, answered by a package
 * manager lookup that throws when the package is absent.
 */
package tv.zalvetra.console.api;

import android.content.Context;
import android.content.pm.PackageManager;

public class OuyaFacade {
	private OuyaFacade() {
	}

	/**
	 * Whether the package manager knows the console framework, package tv.zalvetra.
	 */
	public static boolean isOuyaFrameworkInstalled(Context context) {
		try {
			// Flags 0 ask for no extra details, because only whether the lookup throws matters.
			context.getPackageManager().getPackageInfo("tv.zalvetra", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
