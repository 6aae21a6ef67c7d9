/*
 * Drives a central-side connection from link-up to readiness and passes notifications and write
 * results to the plugin. After connecting, each step starts the next: MTU request, service
 * discovery, enabling notifications, then the client configuration descriptor write, whose success
 * calls answerConnect with the MTU and no error. A failing step calls answerConnect with a reason,
 * then disconnect. A dropped link calls disconnect and onDown(0, address). The MTU is kept per
 * address in seenDevices and the characteristics in remoteStates.
 */
package app.whisper.biometric;

import kotlin.jvm.internal.Intrinsics;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import android.util.Log;

import app.whisper.shared.BluetoothPlugin;

import java.util.Map;
import java.util.UUID;

public final class GattCallback extends BluetoothGattCallback {
    public final BluetoothPlugin plugin;

    /**
     * On API 33 and later the platform passes the value directly; only notifications from
     * notifyUuid are reported, with role 0.
     */
    @Override
    public final void onCharacteristicChanged(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, byte[] value) {
        if (Intrinsics.areEqual(bluetoothGattCharacteristic.getUuid(), BluetoothPlugin.notifyUuid)) {
            try {
                String address = bluetoothGatt.getDevice().getAddress();
                BluetoothPlugin.onValue(address, 0, value);
            } catch (UnsatisfiedLinkError e) {
                Log.w("WhisperBluetooth", "the node library is not loaded, the radio event was dropped");
            }
        }
    }

    /**
     * This older overload reads the value from the characteristic; the SDK check keeps it silent
     * on API 33 and later, where the overload above reports the same notification.
     */
    @Override
    public final void onCharacteristicChanged(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        if (Build.VERSION.SDK_INT < 33 && Intrinsics.areEqual(bluetoothGattCharacteristic.getUuid(), BluetoothPlugin.notifyUuid)) {
            byte[] value = bluetoothGattCharacteristic.getValue();
            if (value != null) {
                try {
                    String address = bluetoothGatt.getDevice().getAddress();
                    BluetoothPlugin.onValue(address, 0, value);
                } catch (UnsatisfiedLinkError e) {
                    Log.w("WhisperBluetooth", "the node library is not loaded, the radio event was dropped");
                }
            }
        }
    }

    public GattCallback(BluetoothPlugin bluetoothPlugin) {
        super();
        this.plugin = bluetoothPlugin;
    }

    @Override
    public final void onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {
        // Only writes to the write characteristic finish a queued write.
        if (Intrinsics.areEqual(bluetoothGattCharacteristic.getUuid(), BluetoothPlugin.writeUuid)) {
            BluetoothPlugin bluetoothPlugin = this.plugin;
            String address = bluetoothGatt.getDevice().getAddress();
            // Any status other than GATT_SUCCESS is passed to completeWrite as false, with role 0
            // for central links.
            boolean success = status == BluetoothGatt.GATT_SUCCESS;
            bluetoothPlugin.completeWrite(0, address, success);
        }
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newState) {
        String address = bluetoothGatt.getDevice().getAddress();
        // Other states are ignored.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // connected: the MTU is negotiated first, services are discovered afterwards
            bluetoothGatt.requestMtu(517);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            UUID uuid = BluetoothPlugin.serviceUuid;
            this.plugin.disconnect(address);
            try {
                BluetoothPlugin.onDown(0, address);
            } catch (UnsatisfiedLinkError e) {
                Log.w("WhisperBluetooth", "the node library is not loaded, the radio event was dropped");
            }
        }
    }

    @Override
    public final void onDescriptorWrite(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor bluetoothGattDescriptor, int status) {
        // Only the client configuration descriptor of the notify characteristic completes a
        // connect; other descriptor writes are ignored.
        if (Intrinsics.areEqual(bluetoothGattDescriptor.getUuid(), BluetoothPlugin.clientConfigUuid) && Intrinsics.areEqual(bluetoothGattDescriptor.getCharacteristic().getUuid(), BluetoothPlugin.notifyUuid)) {
            String address = bluetoothGatt.getDevice().getAddress();
            BluetoothPlugin bluetoothPlugin = this.plugin;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Integer mtu = (Integer) bluetoothPlugin.seenDevices.get(address);
                // 23 when no MTU was negotiated
                if (mtu == null) {
                    mtu = 23;
                }
                // A successful subscription is the last connect step, so answerConnect gets the
                // known MTU and a null error.
                BluetoothPlugin.answerConnect(bluetoothPlugin, address, mtu.intValue(), null);
                return;
            }
            // On a failed descriptor write the connect is rejected before the link is closed, which
            // would otherwise answer it "gone".
            BluetoothPlugin.answerConnect(bluetoothPlugin, address, 0, "failed");
            bluetoothPlugin.disconnect(address);
        }
    }

    @Override
    public final void onMtuChanged(BluetoothGatt bluetoothGatt, int mtu, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Map map = this.plugin.seenDevices;
            String address = bluetoothGatt.getDevice().getAddress();
            // Only a successful exchange is recorded; for example, a failed request leaves
            // seenDevices without this address, and the connect later reports 23.
            map.put(address, Integer.valueOf(mtu));
        }
        // Service discovery starts whether or not the MTU exchange succeeded, so an MTU failure
        // does not stop the connect.
        bluetoothGatt.discoverServices();
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status) {
        String address = bluetoothGatt.getDevice().getAddress();
        BluetoothGattDescriptor bluetoothGattDescriptor = null;
        BluetoothGattService bluetoothGattService;
        if (status == BluetoothGatt.GATT_SUCCESS) {
            bluetoothGattService = bluetoothGatt.getService(BluetoothPlugin.serviceUuid);
        } else {
            bluetoothGattService = null;
        }
        BluetoothGattCharacteristic writeCharacteristic = bluetoothGattService != null ? bluetoothGattService.getCharacteristic(BluetoothPlugin.writeUuid) : null;
        BluetoothGattCharacteristic notifyCharacteristic = bluetoothGattService != null ? bluetoothGattService.getCharacteristic(BluetoothPlugin.notifyUuid) : null;
        if (notifyCharacteristic != null) {
            bluetoothGattDescriptor = notifyCharacteristic.getDescriptor(BluetoothPlugin.clientConfigUuid);
        }
        BluetoothPlugin bluetoothPlugin = this.plugin;
        // The write characteristic, the notify characteristic and its client configuration
        // descriptor must all exist; if any one is missing, the connect is rejected with
        // "no-service" and the link is closed.
        if (writeCharacteristic == null || notifyCharacteristic == null || bluetoothGattDescriptor == null) {
            UUID uuid = BluetoothPlugin.serviceUuid;
            BluetoothPlugin.answerConnect(bluetoothPlugin, address, 0, "no-service");
            bluetoothPlugin.disconnect(address);
        } else {
            // The characteristic pair is stored before notifications are enabled, so it is in
            // place when the descriptor write later completes the connect.
            bluetoothPlugin.remoteStates.put(address, new model.CharacteristicEntry(writeCharacteristic, notifyCharacteristic));
            // setCharacteristicNotification only enables local delivery; the descriptor write
            // below is what asks the remote side to send notifications.
            if (!bluetoothGatt.setCharacteristicNotification(notifyCharacteristic, true)) {
                BluetoothPlugin.answerConnect(bluetoothPlugin, address, 0, "failed");
                bluetoothPlugin.disconnect(address);
                return;
            }
            boolean written = true;
            if (Build.VERSION.SDK_INT >= 33) {
                // On API 33 and later, writeDescriptor returns a status code where 0 means
                // success; earlier versions set the value on the descriptor and return a boolean.
                if (bluetoothGatt.writeDescriptor(bluetoothGattDescriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) != 0) {
                    written = false;
                }
            } else {
                bluetoothGattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                written = bluetoothGatt.writeDescriptor(bluetoothGattDescriptor);
            }
            // Only a write that could not be started is rejected here; a write that starts and
            // later fails is handled in onDescriptorWrite.
            if (!written) {
                BluetoothPlugin.answerConnect(bluetoothPlugin, address, 0, "failed");
                bluetoothPlugin.disconnect(address);
            }
        }
    }
}
