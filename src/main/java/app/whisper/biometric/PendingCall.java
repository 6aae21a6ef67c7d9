/*
 * Pairs a request id with two futures, one for the response and one for cancellation. Both start
 * incomplete and are completed by other code, such as InvokeFailures.fail.
 */
package app.whisper.biometric;

import java.util.concurrent.CompletableFuture;

public final class PendingCall {
    public final int requestId;
    public final CompletableFuture responseFuture;
    public final CompletableFuture cancelFuture;

    public PendingCall(int requestId) {
        this.requestId = requestId;
        this.responseFuture = new CompletableFuture();
        this.cancelFuture = new CompletableFuture();
    }
}
