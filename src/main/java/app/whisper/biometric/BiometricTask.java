/*
 * Runs one biometric plugin call as a function: it answers the invoke itself, then returns
 * kotlin.Unit.INSTANCE. Kind 0 calls forgetStore and answers with no data. Any other kind sends
 * back the strong-biometric status, the plugin's kind, and whether a stored secret exists.
 */
package app.whisper.biometric;

import android.app.Activity;
import android.hardware.biometrics.BiometricManager;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import app.whisper.shared.BiometricPlugin;

/** Biometric calls run as a function: kind 0 forgets the store, any other kind reports its state. */
public final class BiometricTask extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
	public final int kind;
	public final BiometricPlugin plugin;
	public final Invoke invoke;

	public BiometricTask(BiometricPlugin plugin, Invoke invoke, int kind) {
		super(0);
		this.kind = kind;
		this.plugin = plugin;
		this.invoke = invoke;
	}

	@Override
	public Object invoke() {
		try {
			switch (kind) {
				case 0:
					plugin.forgetStore();
					invoke.c();
					return kotlin.Unit.INSTANCE;
				default: {
					Activity activity = plugin.activity;
					int status = new A2.g_2(new I.d_2(activity, 3)).u(BiometricManager.Authenticators.BIOMETRIC_STRONG);
					// Success and none enrolled get their own states; every other status maps to
					// "unavailable".
					String state = status != BiometricManager.BIOMETRIC_SUCCESS
							? status != BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED ? "unavailable" : "not_enrolled" : "ready";
					JSObject response = new JSObject();
					response.put("state", state);
					response.put("kind", plugin.kind());
					// True only when the blob file exists and the key store still holds the alias;
					// either one alone reads as false.
					response.put("stored", plugin.blob().exists() && plugin.keyStore().containsAlias("whisper.biometric"));
					invoke.d(response);
					return kotlin.Unit.INSTANCE;
				}
			}
		} catch (Throwable thrown) {
			// Checked exceptions, for instance from the key store, leave invoke() unwrapped even
			// though invoke() declares none.
			throw rethrowUnchecked(thrown);
		}
	}

	/** Passes checked exceptions on without wrapping them. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the original throwable is thrown unchanged.
		// The return type only lets callers write throw.
		throw (T) thrown;
	}
}
