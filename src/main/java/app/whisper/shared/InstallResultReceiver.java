/*
 * Handles the package installer's broadcast for one install session by reading the status, finding
 * the waiting call in InstallerPlugin.sessions and answering it. Success completes both of the
 * call's futures and forgets the session. A request for user confirmation shows or saves that
 * confirmation, completes only the response future and keeps the session for its final result. Any
 * other status fails the call with a readable reason.
 */
package app.whisper.shared;

import model.Outcome;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;

import java.util.concurrent.CompletableFuture;

import app.whisper.biometric.InvokeFailures;
import app.whisper.biometric.PendingCall;

/** Receives the package installer's result for a session and answers the call that started it. */
public final class InstallResultReceiver extends BroadcastReceiver {
    private static final String TAG = "WhisperInstaller";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing status extra counts as STATUS_FAILURE, so such a broadcast takes the failure
        // branch with the generic message.
        int status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        int session = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
        String detail = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        Log.i(TAG, "session " + session + ": status " + status + " " + detail);

        Intent confirm =
            status == PackageInstaller.STATUS_PENDING_USER_ACTION
                ? intent.getParcelableExtra(Intent.EXTRA_INTENT)
                : null;

        PendingCall pending = InstallerPlugin.sessions.get(session);
        // A broadcast for a session with no waiting call is only logged, and nothing is answered.
        if (pending == null) {
            return;
        }
        CompletableFuture<Outcome> future = pending.responseFuture;
        switch (status) {
            case PackageInstaller.STATUS_SUCCESS:
                InstallerPlugin.sessions.remove(session);
                future.complete(Outcome.SUCCESS);
                pending.cancelFuture.complete(Outcome.SUCCESS);
                return;

            // The session stays in the map here, so the final broadcast after the user answers can
            // still find it; the response future completes with SUCCESS now, while cancelFuture is
            // not completed here.
            case PackageInstaller.STATUS_PENDING_USER_ACTION:
                InstallerPlugin plugin = InstallerPlugin.current;
                // Without a confirmation intent or a live plugin, the user cannot be asked, so the
                // call fails.
                if (confirm == null || plugin == null) {
                    InvokeFailures.fail(
                            pending, "Android asked for a confirmation it did not provide.");
                    return;
                }
                // The flag is added before either path, so an intent saved for later carries it
                // too.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (plugin.inFront()) {
                    plugin.open(confirm);
                } else {
                    /* The app is not in front: keep the confirmation to show once it is. */
                    InstallerPlugin.waiting = confirm;
                }
                future.complete(Outcome.SUCCESS);
                return;

            default:
                // The reason is the status message followed by the installer's detail when that is
                // non-blank, or else by the status number; e.g. an aborted install with no detail
                // gives "The install was cancelled. (status N)", with N the int status.
                String reason = failure(status);
                if (detail != null && !kotlin.text.StringsKt.isBlank(detail)) {
                    reason += " " + detail;
                } else {
                    reason += " (status " + status + ")";
                }
                InvokeFailures.fail(pending, reason);
                return;
        }
    }

    /** The message shown for a failed install status. */
    private static String failure(int status) {
        // Statuses without their own case, including plain STATUS_FAILURE, get the generic refusal
        // message.
        switch (status) {
            case PackageInstaller.STATUS_FAILURE_CONFLICT:
                return "The update conflicts with the installed app.";
            case PackageInstaller.STATUS_FAILURE_INVALID:
                return "Android found the update invalid.";
            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                return "The update does not fit this phone.";
            case PackageInstaller.STATUS_FAILURE_BLOCKED:
                return "Android blocked the install.";
            case PackageInstaller.STATUS_FAILURE_ABORTED:
                return "The install was cancelled.";
            case PackageInstaller.STATUS_FAILURE_STORAGE:
                return "There is not enough storage for the update.";
            default:
                return "Android refused the install.";
        }
    }
}
