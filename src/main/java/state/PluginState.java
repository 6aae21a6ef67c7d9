package state;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.whisper.biometric.BluetoothResetTask;
import app.whisper.shared.BluetoothPlugin;

/**
 * Hears the adapter being turned off and on. The work runs on the plugin executor: off tears every
 * link down, on starts the radio again while the server is held.
 */
public final class PluginState extends BroadcastReceiver {
    public final BluetoothPlugin plugin;

    public PluginState(BluetoothPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) return;
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        if (state == BluetoothAdapter.STATE_OFF) {
            plugin.executor.execute(new BluetoothResetTask(plugin, 1));
        } else if (state == BluetoothAdapter.STATE_ON) {
            plugin.executor.execute(new BluetoothResetTask(plugin, 2));
        }
    }
}
