/*
 * Lets the app mark whether a call holds the microphone by setting a shared keep-alive flag, then
 * asking the keep-alive to update.
 */
package app.whisper.shared;

import android.app.Activity;

import app.tauri.annotation.Command;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.Plugin;

import app.whisper.biometric.ServiceLauncher;

/** Marks whether a call holds the microphone and updates the keep-alive to match. */
@TauriPlugin
public final class CallMicPlugin extends Plugin {
    private final Activity activity;

    public CallMicPlugin(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Command
    public void hold(final Invoke invoke) {
        // The flag is written under WhisperKeepAlive's lock before updateKeepAlive runs, so the
        // update sees the new value, and the call is resolved only afterwards.
        synchronized (WhisperKeepAlive.stateLock) {
            WhisperKeepAlive.connectionLive = true;
        }
        ServiceLauncher.updateKeepAlive(activity.getApplicationContext());
        invoke.resolve();
    }

    @Command
    public void release(final Invoke invoke) {
        synchronized (WhisperKeepAlive.stateLock) {
            WhisperKeepAlive.connectionLive = false;
        }
        ServiceLauncher.updateKeepAlive(activity.getApplicationContext());
        invoke.resolve();
    }
}
