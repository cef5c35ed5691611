package tv.zalvetra.console.internal;

import android.os.Bundle;

/**
 * Told the one outcome of a check started through IFrameworkInstaller.
 */
interface InstallerListener {
    void onSuccess(String result);
    void onFailure(int errorCode, String errorMessage, in Bundle optionalData);
}
