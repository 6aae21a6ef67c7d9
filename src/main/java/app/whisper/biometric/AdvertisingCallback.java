/*
 * Receives the outcome of starting BLE advertising. A failed start logs the error code, queues a
 * StopTask with this callback on the plugin's executor and reports code 3 through onUnavailable; a
 * successful start reports nothing.
 */
package app.whisper.biometric;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.util.Log;

import app.whisper.shared.BluetoothPlugin;

public final class AdvertisingCallback extends AdvertiseCallback {
    public final BluetoothPlugin plugin;

    public AdvertisingCallback(BluetoothPlugin bluetoothPlugin) {
        this.plugin = bluetoothPlugin;
    }

    @Override
    public final void onStartFailure(int errorCode) {
        Log.w("WhisperBluetooth", "advertising did not start: " + errorCode);
        BluetoothPlugin bluetoothPlugin = this.plugin;
        bluetoothPlugin.executor.execute(new StopTask(1, bluetoothPlugin, this));
        try {
            // An UnsatisfiedLinkError here is only logged, so the callback still returns normally.
            BluetoothPlugin.onUnavailable(3);
        } catch (UnsatisfiedLinkError e) {
            Log.w("WhisperBluetooth", "the node library is not loaded, the radio event was dropped");
        }
    }

    @Override
    public final void onStartSuccess(AdvertiseSettings settings) {
    }
}
