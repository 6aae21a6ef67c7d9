/*
 * A checked exception that also keeps its message in a public field.
 */
package app.whisper.biometric;

public final class PluginException extends Exception {
    public final String message;

    public PluginException(String message) {
        super(message);
        this.message = message;
    }
}
