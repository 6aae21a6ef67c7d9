package app.whisper.shared;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import app.tauri.annotation.Command;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.Plugin;

import app.whisper.biometric.CompletionFailure;
import app.whisper.biometric.PendingCall;

import compat.SessionCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Installs an update through PackageInstaller and reports the outcome to the page.
 */
@TauriPlugin
public final class InstallerPlugin extends Plugin {

    /** The plugin created last; set by the constructor. */
    static volatile InstallerPlugin current;

    /** A confirmation intent waiting for the activity to resume. */
    static volatile Intent waiting;

    /**
     * Also the log tag of UpdatedReceiver, so both halves of an update log together.
     */
    public static final String TAG = "WhisperInstaller";

    private final Activity activity;

    /** How long an outcome waits for the install to finish. */
    public static final long FINISH_BOUND_SECONDS = 10 * 60;

    /** How long an install waits for the session's first answer. */
    public static final long OPEN_BOUND_SECONDS = 120;

    /**
     * Each new instance replaces current, so only the most recently created plugin is reachable
     * through it.
     */
    public InstallerPlugin(Activity activity) {
        super(activity);
        this.activity = activity;
        current = this;
    }

    /**
     * Commits the update file on a background thread and resolves with the session id.
     * The outcome of the install is a second command.
     */
    @Command
    public final void install(Invoke invoke) {
        // Committing copies the whole file and then waits up to OPEN_BOUND_SECONDS, so it runs off
        // the calling thread.
        InstallArgs args = (InstallArgs) invoke.d.g(InstallArgs.class, invoke.c);
        new Thread(() -> commitBody(args, invoke)).start();
    }

    @Command
    public final void outcome(Invoke invoke) {
        OutcomeArgs args = (OutcomeArgs) invoke.d.g(OutcomeArgs.class, invoke.c);
        new Thread(() -> {
            PendingCall pending = sessions.get(args.getSession());
            // A session that is no longer held has nothing left to wait for.
            if (pending == null) {
                invoke.c();
                return;
            }
            waitForOutcome(pending, invoke);
        }).start();
    }

    private void commitBody(InstallArgs args, Invoke invoke) {
        PendingCall pending = null;
        try {
            pending = commit(new File(args.getPath()));
            // The page gets the session id only after the first answer. A timeout or a failed
            // answer abandons the session instead.
            pending.responseFuture.get(OPEN_BOUND_SECONDS, TimeUnit.SECONDS);
            JSObject result = new JSObject();
            result.put("session", pending.requestId);
            invoke.d(result);
        } catch (Exception failure) {
            // pending stays null when commit() threw, and commit() has already ended its own
            // session, so no session is ended twice.
            if (pending != null) {
                end(pending, failure);
            }
            String message = describe(failure);
            Log.w(TAG, "the update was not installed: " + message, failure);
            invoke.b(message);
        }
    }

    /** Writes the file into a new install session and commits it. Returns the session. */
    private PendingCall commit(File file) throws IOException {
        // A missing file fails before any session is created, so there is nothing to abandon.
        if (!file.isFile()) {
            throw new IllegalArgumentException("The update file is missing.");
        }
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();

        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setSize(file.length());
        params.setAppPackageName(activity.getPackageName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            SessionCompat.configure(params);
        }

        // Sessions are registered before anything is written, so outcome() can find the id the
        // page later receives.
        int sessionId = installer.createSession(params);
        PendingCall pending = new PendingCall(sessionId);
        sessions.put(sessionId, pending);

        // Any failure from opening the session through committing it abandons the session and is
        // rethrown to commitBody.
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            try (FileInputStream source = new FileInputStream(file)) {
                try (OutputStream target = session.openWrite("whisper.apk", 0L, file.length())) {
                    kotlin.io.ByteStreamsKt.copyTo(source, target, 8192);
                    // Syncs the written bytes before the stream closes and the session is
                    // committed.
                    session.fsync(target);
                }
            }
            // The installer reports back through InstallResultReceiver; the intent stays
            // mutable so the system can fill in the result.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    activity,
                    sessionId,
                    new Intent(activity, InstallResultReceiver.class).setPackage(activity.getPackageName()),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            // Returns at once. The result arrives later through the broadcast.
            session.commit(pendingIntent.getIntentSender());
        } catch (Exception failure) {
            end(pending, failure);
            throw failure;
        }

        return pending;
    }

    /** A message for the page, naming the common causes. */
    private String describe(Exception failure) {
        Throwable cause = failure;
        // Failures read from a future arrive wrapped in ExecutionException. A timeout is thrown
        // directly and is checked as is.
        if (failure instanceof ExecutionException && failure.getCause() != null) {
            cause = failure.getCause();
        }
        if (cause instanceof TimeoutException) {
            return "Android did not answer the install in time.";
        }
        if (cause instanceof CompletionFailure) {
            String message = cause.getMessage();
            return message == null ? "Android refused the install." : message;
        }
        String message = cause.getMessage();
        return message == null ? cause.getClass().getSimpleName() : message;
    }

    /** Forgets a session, fails both of its waits and abandons it. */
    private void end(PendingCall pending, Exception failure) {
        sessions.remove(pending.requestId);
        pending.responseFuture.completeExceptionally(failure);
        pending.cancelFuture.completeExceptionally(failure);

        // Drops any confirmation still waiting, so a later resume cannot open a screen for an
        // abandoned session.
        if (waiting != null) {
            waiting = null;
        }
        try {
            activity.getPackageManager().getPackageInstaller().abandonSession(pending.requestId);
        } catch (Exception ignored) {
            // The session may already be gone.
        }
    }

    /** Whether the activity is at least resumed. */
    final boolean inFront() {
        return activity instanceof LifecycleOwner
                && ((LifecycleOwner) activity).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
    }

    /** Starts the confirmation screen. A start that fails is only logged. */
    final void open(Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (Exception launchFailure) {
            Log.w(TAG, "the confirmation screen did not open", launchFailure);
        }
    }

    /** Opens the waiting confirmation, if there is one. */
    @Override
    public void onResume() {
        // Cleared before opening, so a second resume cannot launch the same confirmation again. A
        // failed start is not retried.
        Intent pending = waiting;
        if (pending == null) {
            return;
        }
        waiting = null;
        open(pending);
    }

    /** Blocks only this call, never the caller. */
    private void waitForOutcome(PendingCall pending, Invoke invoke) {
        try {
            // Bounded at 10 * 60 = 600 seconds. A timeout fails the call and abandons the session.
            pending.cancelFuture.get(FINISH_BOUND_SECONDS, TimeUnit.SECONDS);
        } catch (Exception failure) {
            end(pending, failure);
            String message = describe(failure);
            Log.w(TAG, "the update did not finish: " + message, failure);
            invoke.b(message);
            return;
        }
        invoke.c();
    }

    /** Open sessions by id. */
    public static final ConcurrentHashMap<Integer, PendingCall> sessions = new ConcurrentHashMap<>();
}
