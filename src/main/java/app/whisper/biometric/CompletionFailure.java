/*
 * A checked exception that carries only a message; InvokeFailures uses it to fail both futures of
 * a pending call.
 */
package app.whisper.biometric;

public final class CompletionFailure extends Exception {
    public CompletionFailure(String message) {
        super(message);
    }
}
