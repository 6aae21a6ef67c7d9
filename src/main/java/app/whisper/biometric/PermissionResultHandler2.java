/*
 * A one-argument function whose branch field picks between two jobs, so owner and payload mean
 * different things in each. Branch 0 takes a permission name and runs PluginTask kind 7 on the
 * Bluetooth plugin's executor, with payload as the Invoke. Any other branch takes a reported
 * permission result and saves that the Bluetooth prompt was asked once Android treats it as
 * decided. It then hands the result to every waiting permission callback and empties the waiting
 * list.
 */
package app.whisper.biometric;

import kotlin.jvm.internal.Intrinsics;

import android.app.Activity;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import app.tauri.plugin.Invoke;
import app.whisper.shared.BluetoothPlugin;
import app.whisper.shared.WhisperActivitySupport;
import tasks.PluginTask;

import java.util.ArrayList;

public final class PermissionResultHandler2 extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    public final int branch;
    public final Object owner;
    /**
     * In branch 0 this is the Invoke to answer. In the other branch it is the permission name
     * checked for a rationale.
     */
    public final Object payload;

    public PermissionResultHandler2(int branch, Object owner, Object payload) {
        super(1);
        this.branch = branch;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final Object invoke(Object value) {
        switch (branch) {
        case 0: {
            String permission = (String) value;
            Intrinsics.checkNotNullParameter(permission, "permission");
            BluetoothPlugin bluetoothPlugin = (BluetoothPlugin) owner;
            bluetoothPlugin.executor.execute(new PluginTask(bluetoothPlugin, (Invoke) payload, permission, 7));
            return kotlin.Unit.INSTANCE;
        }
        default: {
            String result = (String) value;
            Intrinsics.checkNotNullParameter(result, "reported");
            // From API 30, "denied" counts as decided only when shouldShowRequestPermissionRationale
            // returns true for the owner and payload. Otherwise the result becomes "undetermined"
            // and bluetooth_asked is not saved.
            boolean androidDecided = result.equals("granted") || (result.equals("denied") && (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || ActivityCompat.shouldShowRequestPermissionRationale((Activity) owner, (String) payload)));
            if (androidDecided) {
                ((Activity) owner).getSharedPreferences("whisper_permissions", 0).edit().putBoolean("bluetooth_asked", true).apply();
            }

            if (result.equals("denied") && !androidDecided) {
                result = "undetermined";
            }
            // The list is copied and cleared under its lock, and the callbacks run after the lock
            // is released. Each waiting callback runs once. A callback added while the loop runs
            // waits for the next result instead of this one.
            ArrayList callbacks = WhisperActivitySupport.pendingPermissionCallbacks;
            Iterable snapshot;
            synchronized (callbacks) {
                snapshot = kotlin.collections.CollectionsKt.toList(callbacks);
                callbacks.clear();
            }
            for (Object callback : snapshot) {
                ((kotlin.jvm.functions.Function1) callback).invoke(result);
            }
            return kotlin.Unit.INSTANCE;
        }
        }
    }
}
