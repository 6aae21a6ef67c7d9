/*
 * Carries out one plugin command, chosen by the action code, against the plugin's shared radio
 * state: the advertiser and scanner callbacks, the gattClients and connectInvokes maps,
 * connectedDevices and the gatt server. Each branch reads its arguments from the Invoke and ends
 * by calling c, or b with a short reason string such as "failed", "busy" or "unknown". On success,
 * connect and send call neither c nor b. Connect stores the Invoke in connectInvokes for the GATT
 * callbacks, and send wraps it in a PendingWrite for the write queue.
 */
package app.whisper.biometric;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.util.Base64;
import android.util.Log;

import app.tauri.plugin.Invoke;
import app.whisper.shared.BluetoothPlugin;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class BluetoothCommandTask implements Runnable {
    // 0 stops the radio, 1 sends a value, 2 connects, 3 tunes the connection, anything else closes a link
    public final int action;
    public final Invoke invoke;
    public final BluetoothPlugin plugin;

    /**
     * Builds a task for any action; the two-argument constructor below is fixed to action 0.
     */
    public BluetoothCommandTask(Invoke invoke, BluetoothPlugin plugin, int action) {
        this.action = action;
        this.invoke = invoke;
        this.plugin = plugin;
    }

    public BluetoothCommandTask(BluetoothPlugin plugin, Invoke invoke) {
        this.action = 0;
        this.plugin = plugin;
        this.invoke = invoke;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0: {
                BluetoothPlugin bluetoothPlugin = this.plugin;
                Invoke invoke = this.invoke;
                UUID uuid = BluetoothPlugin.serviceUuid;
                // Cleared first so that a restart task queued later, which checks keepServer, does
                // nothing once the radio has been stopped.
                bluetoothPlugin.keepServer = false;
                // All stop steps share one try, so an exception from stopAdvertising also skips
                // clearing the callbacks and the idle-server check; c is still called afterwards.
                try {
                    AdvertisingCallback advertiseCallback = bluetoothPlugin.advertiseCallback;
                    if (advertiseCallback != null) {
                        BluetoothLeAdvertiser advertiser = bluetoothPlugin.advertiser;
                        if (advertiser != null) {
                            advertiser.stopAdvertising(advertiseCallback);
                        }
                    }
                    bluetoothPlugin.advertiseCallback = null;
                    ScanResultCallback scanCallback = bluetoothPlugin.scanCallback;
                    if (scanCallback != null) {
                        BluetoothLeScanner scanner = bluetoothPlugin.scanner;
                        if (scanner != null) {
                            scanner.stopScan(scanCallback);
                        }
                    }
                    bluetoothPlugin.scanCallback = null;
                    bluetoothPlugin.closeServerIfIdle();
                } catch (Throwable e) {
                    Log.w("WhisperBluetooth", "the radio could not be stopped", e);
                }
                invoke.c();
                return;
            }
            case 1: {
                Invoke invoke = this.invoke;
                BluetoothPlugin bluetoothPlugin = this.plugin;
                UUID uuid = BluetoothPlugin.serviceUuid;
                try {
                    BluetoothPlugin.SendArgs sendArgs = (BluetoothPlugin.SendArgs) invoke.d.g(BluetoothPlugin.SendArgs.class,
                            invoke.c);
                    // A value that is not valid Base64 throws and is rejected as "failed".
                    byte[] value = Base64.decode(sendArgs.getValue(), Base64.NO_WRAP);
                    String address = sendArgs.getAddress();
                    int role = sendArgs.getRole();
                    // The Invoke travels inside the PendingWrite, so this branch calls neither c
                    // nor b on success; GattCallback later reports finished central writes with
                    // completeWrite.
                    bluetoothPlugin.enqueueWrite(new PendingWrite(address, role, value, invoke));
                } catch (Throwable e) {
                    Log.w("WhisperBluetooth", "the value was not sent", e);
                    // b has its own try so that a throw from it cannot escape run.
                    try {
                        invoke.b("failed");
                    } catch (Throwable ignored) {
                    }
                }
                return;
            }
            case 2: {
                Invoke invoke = this.invoke;
                BluetoothPlugin bluetoothPlugin = this.plugin;
                UUID uuid = BluetoothPlugin.serviceUuid;
                ConcurrentHashMap gattClients = bluetoothPlugin.gattClients;
                ConcurrentHashMap pendingConnects = bluetoothPlugin.connectInvokes;
                try {
                    BluetoothPlugin.AddressArgs addressArgs = (BluetoothPlugin.AddressArgs) invoke.d.g(BluetoothPlugin.AddressArgs.class,
                            invoke.c);
                    // A connect to an address that already has a pending connect or an open client
                    // is refused with "busy", so this branch never opens a second BluetoothGatt
                    // for an address already in either map.
                    if (!pendingConnects.containsKey(addressArgs.getAddress()) && !gattClients.containsKey(addressArgs.getAddress())) {
                        // Only devices remembered from scanning can be connected; an address never
                        // seen, or one no longer in lruCache, is refused with "unknown".
                        BluetoothDevice device = (BluetoothDevice) bluetoothPlugin.lruCache.get(addressArgs.getAddress());
                        if (device == null) {
                            invoke.b("unknown");
                        } else {
                            // autoConnect is off.
                            BluetoothGatt gatt = device.connectGatt(bluetoothPlugin.activity, false, bluetoothPlugin.gattClientCallback, BluetoothDevice.TRANSPORT_LE);
                            // connectGatt returns null when the connection cannot be started; then
                            // nothing is stored and the call is rejected with "failed".
                            if (gatt == null) {
                                invoke.b("failed");
                            } else {
                                // Both entries are added only once a BluetoothGatt exists, and
                                // from then on a repeat connect to this address is refused as
                                // busy; GattCallback's MTU, discovery and subscription steps lead
                                // to answerConnect.
                                gattClients.put(addressArgs.getAddress(), gatt);
                                pendingConnects.put(addressArgs.getAddress(), invoke);
                            }
                        }
                    } else {
                        invoke.b("busy");
                    }
                } catch (Throwable e) {
                    Log.w("WhisperBluetooth", "the central did not connect", e);
                    try {
                        invoke.b("failed");
                    } catch (Throwable ignored) {
                    }
                }
                return;
            }
            case 3: {
                Invoke invoke = this.invoke;
                BluetoothPlugin bluetoothPlugin = this.plugin;
                UUID uuid = BluetoothPlugin.serviceUuid;
                try {
                    // Tuning only affects central links held in gattClients, so a role other than
                    // 0, or an address with no client, changes nothing, yet c is still called.
                    BluetoothPlugin.TuneArgs tuneArgs = (BluetoothPlugin.TuneArgs) invoke.a(BluetoothPlugin.TuneArgs.class);
                    if (tuneArgs.getRole() == 0) {
                        BluetoothGatt gatt = (BluetoothGatt) bluetoothPlugin.gattClients.get(tuneArgs.getAddress());
                        if (gatt != null) {
                            // Low latency maps to CONNECTION_PRIORITY_HIGH, anything else to
                            // CONNECTION_PRIORITY_BALANCED.
                            gatt.requestConnectionPriority(tuneArgs.getLowLatency()
                                    ? BluetoothGatt.CONNECTION_PRIORITY_HIGH : BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
                        }
                    }
                } catch (Throwable e) {
                    Log.w("WhisperBluetooth", "the connection profile was not requested", e);
                }
                invoke.c();
                return;
            }
            default: {
                Invoke invoke = this.invoke;
                BluetoothPlugin bluetoothPlugin = this.plugin;
                UUID uuid = BluetoothPlugin.serviceUuid;
                try {
                    BluetoothPlugin.RoleArgs roleArgs = (BluetoothPlugin.RoleArgs) invoke.a(BluetoothPlugin.RoleArgs.class);
                    // Role 0 closes a central link through disconnect; any other role is treated
                    // as a link held by the gatt server.
                    if (roleArgs.getRole() == 0) {
                        bluetoothPlugin.disconnect(roleArgs.getAddress());
                    } else {
                        // Removing the device first means a second close for the same address
                        // finds nothing and skips cancelConnection, but failPendingWrites is still
                        // called for role 1.
                        BluetoothDevice device = (BluetoothDevice) bluetoothPlugin.connectedDevices.remove(roleArgs.getAddress());
                        if (device != null) {
                            BluetoothGattServer bluetoothGattServer = bluetoothPlugin.gattServer;
                            if (bluetoothGattServer != null) {
                                bluetoothGattServer.cancelConnection(device);
                            }
                        }
                        bluetoothPlugin.failPendingWrites(1, roleArgs.getAddress());
                    }
                } catch (Throwable e) {
                    Log.w("WhisperBluetooth", "the link could not be closed", e);
                }
                invoke.c();
                return;
            }
        }
    }
}
