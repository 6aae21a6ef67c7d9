/*
 * Turns GATT server callbacks into plugin state changes and native calls. The plugin's
 * connectedDevices map (address to device) and pendingStates map (address to MTU) are shared with
 * the plugin. onMtuChanged must come before the notification enable for native code to see the
 * real MTU. Characteristic writes pass their bytes to native code. A disconnect or a notification
 * disable drops the device, fails its queued writes and reports it down. Each sent notification
 * completes a write through the plugin. Every native call catches UnsatisfiedLinkError, so a
 * missing library only logs a warning.
 */
package app.whisper.biometric;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import app.whisper.shared.BluetoothPlugin;
import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class GattServerEvents extends BluetoothGattServerCallback {
    /**
     * The callbacks read and change this plugin's gattServer, connectedDevices, pendingStates and
     * executor.
     */
    public final BluetoothPlugin plugin;

    public GattServerEvents(BluetoothPlugin bluetoothPlugin) {
        super();
        this.plugin = bluetoothPlugin;
    }

    @Override // android.bluetooth.BluetoothGattServerCallback
    public final void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        Intrinsics.checkNotNullParameter(device, "device");
        Intrinsics.checkNotNullParameter(characteristic, "characteristic");
        Intrinsics.checkNotNullParameter(value, "value");
        // Writes to any other characteristic are ignored and get no response, even when the client
        // asked for one.
        if (Intrinsics.areEqual(characteristic.getUuid(), BluetoothPlugin.writeUuid)) {
            if (responseNeeded) {
                BluetoothGattServer gattServer = this.plugin.gattServer;
                if (gattServer != null) {
                    // The client is acknowledged before the value is passed on, so it gets the
                    // reply even if the native call below fails.
                    gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
                }
            }
            try {
                String address = device.getAddress();
                Intrinsics.checkNotNullExpressionValue(address, "getAddress(...)");
                // The whole value array goes to native code with 1 as the number argument, the
                // same 1 this class passes to failPendingWrites, onDown and completeWrite.
                BluetoothPlugin.onValue(address, 1, value);
            } catch (UnsatisfiedLinkError unused) {
                Log.w("WhisperBluetooth", "the node library is not loaded, the radio event was dropped");
            }
        }
    }

    @Override // android.bluetooth.BluetoothGattServerCallback
    public final void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
        BluetoothPlugin plugin = this.plugin;
        ConcurrentHashMap concurrentHashMap = plugin.connectedDevices;
        Intrinsics.checkNotNullParameter(device, "device");
        String address = device.getAddress();
        // Connecting and disconnecting states are ignored.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            Intrinsics.checkNotNull(address);
            concurrentHashMap.put(address, device);
            return;
        }
        // Teardown order is: drop the device and its recorded MTU, fail its queued writes, tell
        // native code, then queue a reset task.
        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            concurrentHashMap.remove(address);
            plugin.pendingStates.remove(address);
            Intrinsics.checkNotNull(address);
            plugin.failPendingWrites(1, address);
            try {
                BluetoothPlugin.onDown(1, address);
            } catch (UnsatisfiedLinkError unused) {
                Log.w("WhisperBluetooth", "the node library is not loaded, the radio event was dropped");
            }
            // The reset task runs on the plugin executor, not inside this callback.
            plugin.executor.execute(new BluetoothResetTask(plugin, 0));
        }
    }

    @Override // android.bluetooth.BluetoothGattServerCallback
    public final void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        Intrinsics.checkNotNullParameter(device, "device");
        Intrinsics.checkNotNullParameter(descriptor, "descriptor");
        Intrinsics.checkNotNullParameter(value, "value");
        // Only the client configuration descriptor of the notify characteristic is handled; writes
        // to other descriptors get no response.
        if (Intrinsics.areEqual(descriptor.getUuid(), BluetoothPlugin.clientConfigUuid) && Intrinsics.areEqual(descriptor.getCharacteristic().getUuid(), BluetoothPlugin.notifyUuid)) {
            if (responseNeeded) {
                BluetoothGattServer gattServer = this.plugin.gattServer;
                if (gattServer != null) {
                    // Status 0 is GATT_SUCCESS, the same reply the characteristic handler sends.
                    gattServer.sendResponse(device, requestId, 0, 0, null);
                }
            }
            // Enabling notifications marks the peer ready. Native code gets the MTU recorded for
            // this address, or 0 when none was recorded. For example, after an MTU change to 185
            // it receives 185.
            if (Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                Number number = (Integer) this.plugin.pendingStates.get(device.getAddress());
                if (number == null) {
                    number = 0;
                }
                int mtu = number.intValue();
                try {
                    String address = device.getAddress();
                    Intrinsics.checkNotNullExpressionValue(address, "getAddress(...)");
                    BluetoothPlugin.onPeripheralReady(mtu, address);
                } catch (UnsatisfiedLinkError unused) {
                    Log.w("WhisperBluetooth", "the node library is not loaded, the radio event was dropped");
                }
            } else if (Arrays.equals(value, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                this.plugin.connectedDevices.remove(device.getAddress());
                BluetoothPlugin plugin = this.plugin;
                String address = device.getAddress();
                Intrinsics.checkNotNullExpressionValue(address, "getAddress(...)");
                plugin.failPendingWrites(1, address);
                try {
                    String reportedAddress = device.getAddress();
                    Intrinsics.checkNotNullExpressionValue(reportedAddress, "getAddress(...)");
                    BluetoothPlugin.onDown(1, reportedAddress);
                } catch (UnsatisfiedLinkError unused) {
                    Log.w("WhisperBluetooth", "the node library is not loaded, the radio event was dropped");
                }
            }
        }
    }

    @Override // android.bluetooth.BluetoothGattServerCallback
    public final void onMtuChanged(BluetoothDevice device, int mtu) {
        Intrinsics.checkNotNullParameter(device, "device");
        Map map = this.plugin.pendingStates;
        String address = device.getAddress();
        Intrinsics.checkNotNullExpressionValue(address, "getAddress(...)");
        // A later MTU for the same address overwrites the earlier one. The entry stays until the
        // device disconnects.
        map.put(address, mtu);
    }

    @Override // android.bluetooth.BluetoothGattServerCallback
    public final void onNotificationSent(BluetoothDevice device, int status) {
        Intrinsics.checkNotNullParameter(device, "device");
        String address = device.getAddress();
        Intrinsics.checkNotNullExpressionValue(address, "getAddress(...)");
        // Success means the notification went out. Any other status completes the pending write
        // as failed.
        UUID uuid = BluetoothPlugin.serviceUuid;
        // The address tells the plugin which device's write the notification belonged to.
        this.plugin.completeWrite(1, address, status == BluetoothGatt.GATT_SUCCESS);
    }
}
