/*
 * Runnable whose mode picks one action: mode 0 asks for the notification permission, mode 1 asks
 * for the microphone permission, and any other mode sends the activity's task to the background.
 */
package app.whisper.biometric;

import androidx.core.app.ActivityCompat;

import app.whisper.beta.MainActivity;

public final class PermissionOrExitTask implements Runnable {
    public final int mode;
    public final MainActivity activity;

    public PermissionOrExitTask(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            // The request codes 11 and 10 come back with each result, so the activity can tell the
            // two requests apart.
            case 0 -> ActivityCompat.requestPermissions(this.activity, new String[]{"android.permission.POST_NOTIFICATIONS"}, 11);
            case 1 -> ActivityCompat.requestPermissions(this.activity, new String[]{"android.permission.RECORD_AUDIO"}, 10);
            default -> this.activity.moveTaskToBack(true);
        }
    }
}
