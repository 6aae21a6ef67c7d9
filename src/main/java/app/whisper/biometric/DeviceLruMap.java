/*
 * Maps device address strings to BluetoothDevice objects and caps the size at 128 entries. Lookups
 * and removals with a key that is not a String, or a value that is not a BluetoothDevice, return
 * false, null or the given default without touching the map.
 */
package app.whisper.biometric;

import android.bluetooth.BluetoothDevice;

import java.util.LinkedHashMap;
import java.util.Map;

public final class DeviceLruMap extends LinkedHashMap {
    @Override
    public final boolean containsKey(Object key) {
        if (key instanceof String) {
            return super.containsKey((String) key);
        }
        return false;
    }

    @Override
    public final boolean containsValue(Object value) {
        if (value instanceof BluetoothDevice) {
            return super.containsValue((BluetoothDevice) value);
        }
        return false;
    }

    @Override
    public final Object get(Object key) {
        if (key instanceof String) {
            return (BluetoothDevice) super.get((String) key);
        }
        return null;
    }

    @Override
    public final Object getOrDefault(Object key, Object defaultValue) {
        if (key instanceof String) {
            return (BluetoothDevice) super.getOrDefault((String) key, (BluetoothDevice) defaultValue);
        }
        return defaultValue;
    }

    @Override
    public final Object remove(Object key) {
        if (key instanceof String) {
            return (BluetoothDevice) super.remove((String) key);
        }
        return null;
    }

    @Override
    public final boolean remove(Object key, Object value) {
        if (key instanceof String) {
            if (value instanceof BluetoothDevice) {
                return super.remove((String) key, (BluetoothDevice) value);
            }
            return false;
        }
        return false;
    }

    /**
     * Whether eviction follows insertion or access order depends on accessOrder; with true, get
     * counts as a use and moves the entry to the newest end.
     */
    public DeviceLruMap(int initialCapacity, float loadFactor, boolean accessOrder) {
        super(initialCapacity, loadFactor, accessOrder);
    }

    // keeps at most 128 devices, dropping the eldest
    @Override
    public final boolean removeEldestEntry(Map.Entry entry) {
        // Checked after each insertion, so adding a 129th address evicts the one entry at the
        // eldest end and the size returns to 128.
        return super.size() > 128;
    }
}
