/*
 * Fails a pending call. It removes the call's request id from the installer sessions. Then it
 * completes both the response and cancel futures exceptionally with the same CompletionFailure.
 */
package app.whisper.biometric;

import kotlin.jvm.internal.Intrinsics;

import app.whisper.shared.InstallerPlugin;

public final class InvokeFailures {
    public static void fail(PendingCall call, String message) {
        InstallerPlugin.sessions.remove(Integer.valueOf(call.requestId));
        Intrinsics.checkNotNullParameter(message, "message");
        Throwable failure = new CompletionFailure(message);
        call.responseFuture.completeExceptionally(failure);
        call.cancelFuture.completeExceptionally(failure);
    }
}
