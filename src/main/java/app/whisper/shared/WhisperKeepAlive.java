package app.whisper.shared;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import app.whisper.biometric.NotificationHelper;
import app.whisper.biometric.ResumeRunnable;
import app.whisper.biometric.ServiceLauncher;

/**
 * Keeps the process running while a call or a connection is live, as a foreground service with
 * one ongoing notification. The flags below are the process-wide keep-alive state that
 * ServiceLauncher, ResumeRunnable, the plugins and MainActivity read and change under stateLock.
 */
public final class WhisperKeepAlive extends Service {
    public static final Object stateLock = new Object();
    /** A call holds the microphone (the bridge's setKeepAlive). */
    public static boolean callLive;
    /** A connection is held (CallMicPlugin). */
    public static boolean connectionLive;
    /** The app is in front, between MainActivity's onStart and onStop. */
    public static volatile boolean serviceStarted;
    /** Starts asked for that have not reached the foreground yet. */
    public static int activeStarts;
    /** The created instance, null when none runs. */
    public static volatile WhisperKeepAlive runningInstance;

    /** Whether this instance has reached the foreground. */
    public volatile boolean promoted;

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (stateLock) {
            runningInstance = this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean idle;
        synchronized (stateLock) {
            idle = !callLive && !connectionLive;
        }
        // Every start reaches the foreground once, so it is counted done and its marker cleared,
        // even when nothing is live any more. Then it settles against the live state: the
        // foreground, or a stop.
        if (idle) {
            startForegroundService(false, false);
        }
        new ResumeRunnable(this, 0).run();
        return START_NOT_STICKY;
    }

    /** Posts the ongoing notification and holds the foreground, then counts the start done. */
    public final void startForegroundService(boolean live, boolean connected) {
        NotificationHelper.createChannels(this);
        // Notifications stay untagged with id 1, so a change of channel replaces the one shown.
        startForeground(1, ongoing(this, live ? "call_live_v1" : "connection_v1",
            live ? "Call in progress" : "Connected"));
        // The start reached the foreground, so it no longer blocks later starts on this install.
        getSharedPreferences("whisper_keep_alive", Context.MODE_PRIVATE).edit().remove("unconfirmed_install").apply();
        synchronized (stateLock) {
            if (activeStarts > 0) {
                --activeStarts;
            }
        }
        promoted = true;
        // The multicast lock may stay while the app is in the background.
        synchronized (ServiceLauncher.stateLock) {
            ServiceLauncher.lanOnBackground = true;
            ServiceLauncher.updateMulticastLock("the keep-alive came forward");
        }
    }

    @Override
    public void onDestroy() {
        synchronized (ServiceLauncher.stateLock) {
            ServiceLauncher.lanOnBackground = false;
            ServiceLauncher.updateMulticastLock("the keep-alive stopped");
        }
        synchronized (stateLock) {
            if (runningInstance == this) {
                runningInstance = null;
            }
        }
        promoted = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** An ongoing notification on the channel, titled with the app's label. */
    static Notification ongoing(Context context, String channel, String text) {
        return new Notification.Builder(context, channel)
            // The icon is looked up by resource name, as the alerts do.
            .setSmallIcon(context.getResources().getIdentifier("ic_notification", "drawable", context.getPackageName()))
            .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
            .setContentText(text)
            .setOngoing(true)
            .build();
    }
}
