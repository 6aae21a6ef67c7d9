/*
 * An unchecked exception with a fixed message. StopTask's tunnel case catches it by type and never
 * passes that message on.
 */
package app.whisper.biometric;

/**
 * The VPN consent is gone. A distinct kind, so the tunnel call answers it with the `no-consent`
 * reason instead of the raw message.
 */
public final class VpnPermissionLostException extends RuntimeException {

	public VpnPermissionLostException() {
		super("The VPN permission is gone");
	}
}
