package app.whisper.shared;

import android.app.Activity;

import app.tauri.annotation.Command;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.Plugin;

import app.whisper.biometric.ServiceLauncher;

/**
 * Starts and stops the node on the local network when the page asks for it.
 */
@TauriPlugin
public final class LanPlugin extends Plugin {

    private final Activity activity;

    public LanPlugin(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    /** A failure is said in words, and one without a message is named by its class. */
    @Command
    public final void hold(Invoke invoke) {
        Throwable failure;
        // The context, the flag and the lock update change together under stateLock, so concurrent
        // hold and release calls apply in order.
        synchronized (ServiceLauncher.stateLock) {
            // The application context outlives this activity.
            ServiceLauncher.appContext = activity.getApplicationContext();
            ServiceLauncher.lanEnabled = true;
            failure = ServiceLauncher.updateMulticastLock("the node started");
        }
        if (failure == null) {
            invoke.c();
        } else {
            invoke.b(failure.getMessage() != null ? failure.getMessage() : failure.getClass().getSimpleName());
        }
    }

    @Command
    public final void release(Invoke invoke) {
        synchronized (ServiceLauncher.stateLock) {
            ServiceLauncher.appContext = activity.getApplicationContext();
            ServiceLauncher.lanEnabled = false;
            // Stopping always resolves, whatever the lock update returns.
            ServiceLauncher.updateMulticastLock("the node stopped");
        }
        invoke.c();
    }
}
