package tv.zalvetra.console.service.iap;

import android.os.Binder;

/**
 * Stand-in for the console framework's IAP service, not the framework's own: a plain binder, as
 * MainWrapperActivity only binds it.
 */
public class IapService extends Binder {
}
