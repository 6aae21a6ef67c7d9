package app.whisper.biometric;

import android.app.Activity;
import android.os.Build;

import app.tauri.plugin.Invoke;
import app.whisper.shared.BluetoothPlugin;
import app.whisper.shared.WhisperActivitySupport;
import tasks.PluginTask;

import java.util.ArrayList;

/**
 * One callback class whose behaviour is chosen by branch. Branch 0 expects a BluetoothPlugin owner
 * with an Invoke payload. Any other branch expects an Activity owner with a String payload.
 */
public final class PermissionResultHandler2 extends R2.e_2 implements Q2.l_2 {
    public final int branch;
    public final Object owner;
    public final Object payload;

    public PermissionResultHandler2(int branch, Object owner, Object payload) {
        super(1);
        this.branch = branch;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final Object b(Object value) {
        switch (branch) {
        case 0: {
            String str = (String) value;
            R2.d_2.e("permission", str);
            BluetoothPlugin bluetoothPlugin = (BluetoothPlugin) owner;
            // The permission is handled on the plugin's executor, not on the calling thread.
            bluetoothPlugin.executor.execute(new PluginTask(bluetoothPlugin, (Invoke) payload, str, 7));
            return H2.f_2.c;
        }
        default: {
            String result = (String) value;
            R2.d_2.e("reported", result);
            // From API 30, "denied" counts as decided only when D.h_2.i returns true for the owner
            // and payload. Otherwise the result becomes "undetermined" and bluetooth_asked is not
            // saved.
            boolean androidDecided = result.equals("granted") || (result.equals("denied") && (Build.VERSION.SDK_INT < 30 || D.h_2.i((Activity) owner, (String) payload)));
            if (androidDecided) {
                ((Activity) owner).getSharedPreferences("whisper_permissions", 0).edit().putBoolean("bluetooth_asked", true).apply();
            }

            if (result.equals("denied") && !androidDecided) {
                result = "undetermined";
            }
            ArrayList arrayList = WhisperActivitySupport.pendingPermissionCallbacks;
            Iterable snapshot;
            synchronized (arrayList) {
                // The snapshot is taken and the list cleared under the lock, and the callbacks run
                // outside it. Callbacks added during delivery wait for the next result.
                snapshot = I2.i.T(arrayList);
                arrayList.clear();
            }
            for (Object callback : snapshot) {
                ((Q2.l_2) callback).b(result);
            }
            return H2.f_2.c;
        }
        }
    }
}
