package model;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * The remote side's two characteristics found by discovery: the one client sends write to, and
 * the one whose notifications are turned on.
 */
public final class CharacteristicEntry {
    public final BluetoothGattCharacteristic characteristic;
    public final BluetoothGattCharacteristic notify;

    public CharacteristicEntry(BluetoothGattCharacteristic write, BluetoothGattCharacteristic notify) {
        this.characteristic = write;
        this.notify = notify;
    }
}
