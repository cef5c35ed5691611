/*
 * Starts the framework install check in FrameworkInstallerService over a binding and relays its
 * answer to a listener. The service's callbacks may arrive on any thread, so each one is posted to
 * the main looper. There the binding is dropped before the listener hears the outcome. A failed
 * remote call is reported to the listener as error -1.
 */
package tv.zalvetra.console.internal;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import tv.zalvetra.console.api.CancelIgnoringOuyaResponseListener;

/**
 * Entry point of the framework install check.
 */
public class InstallStates {
    private static final String TAG = "InstallStates";

    /**
     * Outcomes of the check. Success results carry the name of one of these.
     */
    public enum InstallState {
        UNKNOWN, NO_UPDATE_REQUIRED, UPDATE_SUGGESTED, UPDATE_REQUIRED
    }

    private InstallStates() {
    }

    /**
     * Binds FrameworkInstallerService and starts its check. The listener hears the one outcome on
     * the main thread; the binding is held until then, so the service outlives the installer
     * activity's own bindings.
     */
    public static void checkInstall(final Context context,
            final CancelIgnoringOuyaResponseListener<String> listener) {
        // The handler is built on the main looper rather than the caller's, so callers on any
        // thread get their callbacks on the main thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        context.bindService(new Intent(context, FrameworkInstallerService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Inside the Stub below, this would refer to the Stub, so the connection is
                // captured here for the later unbinding.
                final ServiceConnection connection = this;
                try {
                    IFrameworkInstaller.Stub.asInterface(service).startCheck(new InstallerListener.Stub() {
                        @Override
                        public void onSuccess(final String result) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Unbinding runs before the listener, so this check's hold on
                                    // the service is released even if the listener throws.
                                    context.unbindService(connection);
                                    listener.onSuccess(result);
                                }
                            });
                        }

                        @Override
                        public void onFailure(final int errorCode, final String errorMessage,
                                final Bundle optionalData) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    context.unbindService(connection);
                                    listener.onFailure(errorCode, errorMessage, optionalData);
                                }
                            });
                        }
                    });
                } catch (RemoteException e) {
                    // onServiceConnected runs on the main thread, so this path calls the listener
                    // directly without posting.
                    Log.e(TAG, "Unable to start the install check", e);
                    context.unbindService(connection);
                    // The failure carries error -1 and the exception's message, with no extra
                    // data.
                    listener.onFailure(-1, e.getMessage(), null);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
    }
}
