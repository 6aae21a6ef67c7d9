/*
 * Receives the outcome of a biometric prompt. The error path answers with the plugin's code for
 * the failure. The success path decrypts the stored bytes with the authorized cipher and answers
 * with the secret as UTF-8 text.
 */
package app.whisper.biometric;

import android.util.Log;
import android.view.View;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import app.whisper.shared.BiometricPlugin;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;

import y1.h0_2;

/** Opens the sealed secret once the prompt succeeds, or answers the error; only the first outcome counts. */
public final class BiometricPromptCallback extends h0_2 {
	/**
	 * Whichever path sets this first is the one that answers; every later outcome returns at once.
	 */
	public final AtomicBoolean completed;
	public final byte[] stored;
	public final Invoke invoke;
	public final BiometricPlugin plugin;

	public BiometricPromptCallback(AtomicBoolean completed, byte[] stored, Invoke invoke, BiometricPlugin plugin) {
		this.completed = completed;
		this.stored = stored;
		this.invoke = invoke;
		this.plugin = plugin;
	}

	@Override
	public void z(int code, CharSequence reason) {
		// compareAndSet flips the flag atomically, so if an error and a success race on different
		// threads, only one of them answers.
		if (!completed.compareAndSet(false, true)) return;
		// Hand focus back to the webview once the prompt is gone.
		View webView = plugin.webView;
		if (webView != null) webView.requestFocus();
		// Answered with the code that codeFor maps; the reason text is not passed on.
		invoke.b(plugin.codeFor(code));
	}

	@Override
	public void A(p.q_2 result) {
		if (!completed.compareAndSet(false, true)) return;

		byte[] secret = null;
		try {
			B.j crypto = result.a;
			Cipher authorized = crypto.n;
			// The cipher comes from the prompt result already authorized, and doFinal decrypts the
			// whole stored array in one step.
			secret = authorized.doFinal(stored);

			JSObject response = new JSObject();
			response.put("secret", new String(secret, StandardCharsets.UTF_8));
			invoke.d(response);
		} catch (Exception failure) {
			Log.w("WhisperBiometric", "the sealed secret was not opened", failure);
			// Any failure, including one thrown by doFinal, answers only "failed"; the cause goes
			// to the log.
			invoke.b("failed");
		} finally {
			// The plain secret does not outlive the answer.
			if (secret != null) Arrays.fill(secret, (byte) 0);
		}
	}
}
