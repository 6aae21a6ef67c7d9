/*
 * Unchecked; StopTask answers it by its type and ignores the message.
 */
package app.whisper.biometric;

/** A tunnel call that a newer one replaced; the caller is answered with `superseded`. */
public final class SupersededException extends RuntimeException {

  public SupersededException(String message) {
    super(message);
  }
}
