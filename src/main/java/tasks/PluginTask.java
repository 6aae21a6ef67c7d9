/*
 * Runs the work that follows a permission answer for BluetoothPlugin, chosen by kind, and only
 * kind 7 does anything. For kind 7, a grant marks the server as held, registers an adapter-state
 * receiver the first time, starts the radio and resolves the invoke with the start's error and
 * advertising flag. Any other answer rejects with the permission state itself, and any throwable
 * during the start rejects with "failed".
 */
package tasks;

import android.bluetooth.BluetoothAdapter;
import android.content.IntentFilter;
import android.util.Log;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import app.whisper.shared.BluetoothPlugin;

import common.AdapterStatus;

import state.PluginState;

/** A plugin's work once a permission was answered, picked by kind. */
public final class PluginTask implements Runnable {
    public final BluetoothPlugin plugin;
    public final Invoke invoke;
    /**
     * The permission state as answered. Only "granted" lets the start go ahead, and any other
     * value becomes the rejection message.
     */
    public final String permission;
    public final int kind;

    public PluginTask(BluetoothPlugin plugin, Invoke invoke, String permission, int kind) {
        this.plugin = plugin;
        this.invoke = invoke;
        this.permission = permission;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 7: {
                // Bluetooth start: anything but granted is answered with the state.
                if (!permission.equals("granted")) {
                    invoke.reject(permission);
                    return;
                }
                try {
                    // Held from here, so an adapter turned on later starts the radio again.
                    plugin.keepServer = true;
                    // The receiver is kept in pluginState and registered only while that is null,
                    // so a repeated start adds no second listener for the same broadcast.
                    if (plugin.pluginState == null) {
                        plugin.pluginState = new PluginState(plugin);
                        plugin.activity.getApplicationContext().registerReceiver(
                            plugin.pluginState, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
                    }
                    // status.error is null when the radio started, so a successful start resolves
                    // with a null error.
                    AdapterStatus status = plugin.startBluetooth();
                    JSObject ret = new JSObject();
                    ret.put("error", status.error);
                    ret.put("advertising", status.advertising);
                    invoke.resolve(ret);
                } catch (Throwable e) {
                    Log.w("WhisperBluetooth", "the radio did not start", e);
                    // The reject is guarded too, so a failure while answering cannot escape run.
                    try {
                        invoke.reject("failed");
                    } catch (Throwable ignored) {
                    }
                }
                return;
            }
            default:
                return;
        }
    }
}
