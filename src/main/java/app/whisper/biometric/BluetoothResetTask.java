/*
 * Runs one of three radio maintenance steps on the shared plugin, chosen by the action code.
 * Action 1 clears the advertiser and scanner references and drops every client and server link,
 * reporting each through onDown with its role and finally onUnavailable(1). The default action
 * restarts the radio only while keepServer is set, so it does nothing after the stop command has
 * cleared that flag.
 */
package app.whisper.biometric;

import android.bluetooth.BluetoothGattServer;
import android.util.Log;

import app.whisper.shared.BluetoothPlugin;

import java.util.AbstractMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class BluetoothResetTask implements Runnable {
    // 0 closes the idle server, 1 tears every link down, anything else starts the radio again
    public final int action;
    public final BluetoothPlugin plugin;

    public BluetoothResetTask(BluetoothPlugin bluetoothPlugin, int action) {
        this.action = action;
        this.plugin = bluetoothPlugin;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0: {
                BluetoothPlugin bluetoothPlugin = this.plugin;
                UUID uuid = BluetoothPlugin.serviceUuid;
                bluetoothPlugin.closeServerIfIdle();
                return;
            }
            case 1: {
                BluetoothPlugin bluetoothPlugin = this.plugin;
                // These references are dropped without calling stopAdvertising or stopScan.
                bluetoothPlugin.advertiseCallback = null;
                bluetoothPlugin.advertiser = null;
                bluetoothPlugin.scanCallback = null;
                bluetoothPlugin.scanner = null;
                Set clientAddresses = ((AbstractMap) bluetoothPlugin.gattClients).keySet();
                // Walking a copied list keeps the loop over a fixed set of addresses even if the
                // map changes while it runs.
                for (String address : (List<String>) kotlin.collections.CollectionsKt.toList(clientAddresses)) {
                    bluetoothPlugin.disconnect(address);
                    try {
                        // Role 0 marks a central link in onDown; the server-side loop below uses
                        // role 1.
                        BluetoothPlugin.onDown(0, address);
                    } catch (UnsatisfiedLinkError e) {
                        Log.w("WhisperBluetooth", "the node library is not loaded, the radio event was dropped");
                    }
                }
                Set deviceAddresses = ((AbstractMap) bluetoothPlugin.connectedDevices).keySet();
                for (String address : (List<String>) kotlin.collections.CollectionsKt.toList(deviceAddresses)) {
                    // Each server-side address loses its connection entry, its pendingStates entry
                    // and its queued role-1 writes before onDown(1, address) is reported.
                    bluetoothPlugin.connectedDevices.remove(address);
                    bluetoothPlugin.pendingStates.remove(address);
                    bluetoothPlugin.failPendingWrites(1, address);
                    try {
                        BluetoothPlugin.onDown(1, address);
                    } catch (UnsatisfiedLinkError e) {
                        Log.w("WhisperBluetooth", "the node library is not loaded, the radio event was dropped");
                    }
                }
                try {
                    BluetoothGattServer bluetoothGattServer = bluetoothPlugin.gattServer;
                    if (bluetoothGattServer != null) {
                        // A failing close is ignored, so the fields are still cleared and
                        // onUnavailable still runs.
                        bluetoothGattServer.close();
                    }
                } catch (Throwable e) {
                }
                bluetoothPlugin.gattServer = null;
                bluetoothPlugin.notifyCharacteristic = null;
                try {
                    BluetoothPlugin.onUnavailable(1);
                } catch (UnsatisfiedLinkError e) {
                    Log.w("WhisperBluetooth", "the node library is not loaded, the radio event was dropped");
                }
                return;
            }
            default: {
                BluetoothPlugin bluetoothPlugin = this.plugin;
                // Skipped entirely when keepServer is false, which the stop command sets before it
                // stops advertising and scanning.
                if (bluetoothPlugin.keepServer) {
                    try {
                        common.AdapterStatus status = bluetoothPlugin.startBluetooth();
                        String error = status.error;
                        // There are three outcomes. An error other than "off" reports
                        // onUnavailable(3), and an error of "off" reports nothing. With no error,
                        // onAvailable is reported when advertising started, and onUnavailable(3)
                        // otherwise. For example, status.error "off" fails both tests and the
                        // method returns silently.
                        if (error != null && !error.equals("off")) {
                            try {
                                BluetoothPlugin.onUnavailable(3);
                            } catch (UnsatisfiedLinkError e) {
                                Log.w("WhisperBluetooth", "the node library is not loaded, the radio event was dropped");
                            }
                        } else if (status.error == null) {
                            try {
                                if (status.advertising) {
                                    BluetoothPlugin.onAvailable();
                                } else {
                                    BluetoothPlugin.onUnavailable(3);
                                }
                            } catch (UnsatisfiedLinkError e) {
                                Log.w("WhisperBluetooth", "the node library is not loaded, the radio event was dropped");
                            }
                        }
                    } catch (Throwable e) {
                        // Any throw from startBluetooth or the reports is only logged, so no
                        // availability event is sent.
                        Log.w("WhisperBluetooth", "the radio did not start again", e);
                    }
                }
                return;
            }
        }
    }
}
