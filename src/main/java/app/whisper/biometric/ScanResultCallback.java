/*
 * Receives BLE scan events for the plugin. Each result stores its device in lruCache under its
 * address, replacing any earlier entry, so later connect requests can find it, and reports the
 * address through onSeen. A failed scan logs, queues a StopTask with this callback and reports
 * onUnavailable(3).
 */
package app.whisper.biometric;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.util.Log;

import app.whisper.shared.BluetoothPlugin;

import java.util.Map;
import java.util.UUID;

public final class ScanResultCallback extends ScanCallback {
    public final BluetoothPlugin plugin;

    public ScanResultCallback(BluetoothPlugin bluetoothPlugin) {
        this.plugin = bluetoothPlugin;
    }

    @Override
    public final void onScanFailed(int errorCode) {
        Log.w("WhisperBluetooth", "the scan did not start: " + errorCode);
        BluetoothPlugin bluetoothPlugin = this.plugin;
        // StopTask gets 2 here, where the advertising failure passes 1.
        bluetoothPlugin.executor.execute(new StopTask(2, bluetoothPlugin, this));
        try {
            BluetoothPlugin.onUnavailable(3);
        } catch (UnsatisfiedLinkError e) {
            Log.w("WhisperBluetooth", "the node library is not loaded, the radio event was dropped");
        }
    }

    @Override
    public final void onScanResult(int callbackType, ScanResult scanResult) {
        Map map = this.plugin.lruCache;
        String address = scanResult.getDevice().getAddress();
        BluetoothDevice device = scanResult.getDevice();
        map.put(address, device);
        UUID uuid = BluetoothPlugin.serviceUuid;
        try {
            String seenAddress = scanResult.getDevice().getAddress();
            // onSeen fires for every result, including repeated sightings of the same address.
            BluetoothPlugin.onSeen(seenAddress);
        } catch (UnsatisfiedLinkError e) {
            Log.w("WhisperBluetooth", "the node library is not loaded, the radio event was dropped");
        }
    }
}
