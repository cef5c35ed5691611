package tv.zalvetra.console.internal;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import tv.zalvetra.console.api.CancelIgnoringOuyaResponseListener;

/**
 * Simple wrapper class around developers' Main Activity classes for installing
 * the latest framework.
 * 
 * It reads the developer's class from the meta-data field, handles any
 * required framework updates, and then launches the wrapped class.
 */
public class MainWrapperActivity extends Activity {
	/**
	 * Stops a second check from starting when onResume runs again, for example after the installer
	 * activity covers this one. Cleared when a result arrives.
	 */
	private boolean wrapping = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (!wrapping) {
			wrapping = true;

			Log.d("MainWrapperActivity", "Wrapping class...");

			// get the wrapped class from tag
			String wrappedClass = null;
			try {
				ActivityInfo wrapperInfo = getPackageManager().getActivityInfo(
						getComponentName(), PackageManager.GET_META_DATA);
				Bundle metaData = wrapperInfo.metaData;
				if (metaData == null) {
					Log.w("MainWrapperActivity",
							"metaData is null. Unable to get meta data for wrapped activity");
				} else {
					wrappedClass = metaData
							.getString("ouya-wrapped-class");
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			if (wrappedClass != null) {
				// so we know what to launch
				String launchClass = null;
				// ".Main" becomes pkg + ".Main". A name not starting with the package gets the
				// package and a dot prepended, so "com.x.Main" becomes "pkg.com.x.Main". Other
				// names are used as is.
				if (wrappedClass.startsWith(".")) {
					launchClass = getPackageName() + wrappedClass;
				} else if (!wrappedClass.startsWith(getPackageName())) {
					launchClass = String.format("%s.%s", getPackageName(),
							wrappedClass);
				} else {
					launchClass = wrappedClass;
				}

				// and so we can copy what was passed to us
				Intent myIntent = getIntent();

				// re-create the intent should give us what we need
				// don't copy over the component, since it'll be pointing at us
				final Intent launchIntent = new Intent();
				launchIntent.setDataAndType(myIntent.getData(), myIntent.getType());
				launchIntent.setFlags(myIntent.getFlags());
				if (myIntent.getExtras() != null) {
					launchIntent.putExtras(myIntent.getExtras());
				}

				launchIntent.setAction(myIntent.getAction());
				launchIntent.setClassName(this, launchClass);
				launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_NO_USER_ACTION);

				// A result requested from this wrapper is then delivered to the original caller
				// instead of here.
				if (getCallingActivity() != null) {
					launchIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				}

				InstallStates.checkInstall(this,
						new CancelIgnoringOuyaResponseListener<String>() {
							@Override
							public void onSuccess(String result) {
								handleInstallResult(result);
							}

							public void handleInstallResult(
									String installerResult) {
								wrapping = false;

								Log.d("MainWrapperActivity",
										"Installer result: " + installerResult);

								// Only these two states launch the wrapped activity. Any other
								// result just finishes the wrapper.
								if (installerResult
										.equals(InstallStates.InstallState.NO_UPDATE_REQUIRED
												.name())
										|| installerResult
												.equals(InstallStates.InstallState.UPDATE_SUGGESTED
														.name())) {
									bindIapThenLaunch(launchIntent);
								} else {
									finish();
								}
							}

							@Override
							public void onFailure(int errorCode,
									String errorMessage, Bundle optionalData) {
								wrapping = false;
								finish();
							}
						});
			} else {
				// no wrapped class could be read from the meta-data
				Log.e("MainWrapperActivity",
						"Unable to determine wrapped class.");
				finish();
			}
		}
	}

	/**
	 * Launches the <code>launchIntent</code> activity after binding to the IAP
	 * service, then finishes this activity.
	 * 
	 * @param launchIntent
	 *            the intent of the wrapped activity
	 */
	void bindIapThenLaunch(final Intent launchIntent) {
		Intent serviceIntent = new Intent();
		serviceIntent.setClassName("tv.zalvetra",
				"tv.zalvetra.console.service.iap.IapService");
		// Launching waits for the IAP service to connect. If bindService returns false, nothing is
		// launched.
		boolean bound = bindService(serviceIntent, new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// The binding is released at once. The wrapped activity starts after 400 ms, and
				// this one finishes 400 ms later.
				MainWrapperActivity.this.unbindService(this);
				launchDelayed(launchIntent, 400);
				finishDelayed(800);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				MainWrapperActivity.this.unbindService(this);
			}
		}, BIND_AUTO_CREATE);

		if (!bound) {
			Log.e("MainWrapperActivity",
					"Framework service does not exist - unable to continue.");
			finish();
		}
	}

	/**
	 * Same as <code>startActivity</code>, but in <code>delayMillis</code> in the
	 * future.
	 */
	void launchDelayed(final Intent launchIntent, int delayMillis) {
		(new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
			@Override
			public void run() {
				startActivity(launchIntent);
			}
		}, delayMillis);
	}

	/**
	 * Same as <code>finish</code>, but in <code>delayMillis</code> in the
	 * future.
	 */
	void finishDelayed(int delayMillis) {
		(new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, delayMillis);
	}
}
