package compat;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;

/** The API 33 forms of the GATT write and notify calls, which take the value and return a status code. */
public final class PackageManagerFlags {
    private PackageManagerFlags() {
    }

    /** Writes without response, like the older form, and returns 0 when the write was queued. */
    public static int c(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        return gatt.writeCharacteristic(
            characteristic, value, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
    }

    /** Notifies without asking for a confirmation and returns 0 when the notification was queued. */
    public static int e(BluetoothGattServer server, BluetoothDevice device,
            BluetoothGattCharacteristic characteristic, byte[] value) {
        return server.notifyCharacteristicChanged(device, characteristic, false, value);
    }
}
