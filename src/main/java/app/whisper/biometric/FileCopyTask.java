/*
 * A posted job with two uses. Kind 0 starts the biometric prompt with a cipher and sealed bytes.
 * Any other kind exports a cache file to a destination URI and reports the outcome to a webview
 * callback. The constructor's generic slots are cast per kind in run, so callers must fill them in
 * the order each case reads them.
 */
package app.whisper.biometric;

import android.net.Uri;
import android.webkit.WebView;

import app.tauri.plugin.Invoke;
import app.whisper.beta.MainActivity;
import app.whisper.shared.BiometricOpenArgs;
import app.whisper.shared.BiometricPlugin;
import app.whisper.shared.WhisperActivitySupport;

import java.io.File;
import java.io.Serializable;
import java.util.Objects;

import javax.crypto.Cipher;

/**
 * Kind 0 shows the biometric prompt for a sealed secret; any other kind copies an export file from
 * the cache to the chosen destination and answers the webview.
 */
public final class FileCopyTask implements Runnable {
	public final int kind;
	public final Object owner;
	public final Object primary;
	public final Object secondary;
	public final Object tertiary;
	public final Serializable payload;

	public FileCopyTask(Object owner, Object primary, Object secondary, Object tertiary, Serializable payload, int kind) {
		this.kind = kind;
		this.owner = owner;
		this.primary = primary;
		this.secondary = secondary;
		this.tertiary = tertiary;
		this.payload = payload;
	}

	@Override
	public void run() {
		switch (kind) {
			case 0: {
				BiometricPlugin plugin = (BiometricPlugin) owner;
				Invoke invoke = (Invoke) primary;
				BiometricOpenArgs args = (BiometricOpenArgs) secondary;
				Cipher cipher = (Cipher) tertiary;
				byte[] sealed = (byte[]) payload;
				// Only forwards its four objects to the plugin; nothing is answered here.
				plugin.prompt(invoke, args, cipher, sealed);
				return;
			}
			default: {
				MainActivity activity = (MainActivity) owner;
				String path = (String) primary;
				String destination = (String) secondary;
				WebView webView = (WebView) tertiary;
				String callback = (String) payload;
				String error;
				try {
					// Canonicalizing resolves ".." and symbolic links first, so the parent
					// compared below is the real directory. For example, whisper-export/../notes
					// resolves to a file whose parent is the cache directory, so it is refused.
					File canonicalFile = new File(path).getCanonicalFile();
					File parentFile = canonicalFile.getParentFile();
					File exportDirectory = new File(activity.getCacheDir(), "whisper-export");
					// Created if missing, so the directory exists before it is canonicalized for
					// the comparison.
					exportDirectory.mkdirs();
					// Only files directly inside the export directory may leave.
					if (!Objects.equals(parentFile, exportDirectory.getCanonicalFile())) {
						// A file in a subdirectory of the export directory is refused too, since
						// only the immediate parent is compared.
						canonicalFile = null;
					}
					if (canonicalFile == null) {
						throw new IllegalArgumentException("not an export");
					}
					// The destination is parsed as given. Any failure in parsing or copying lands
					// in the catch and becomes the error text.
					Uri uri = Uri.parse(destination);
					WhisperActivitySupport.exportFile(activity, canonicalFile, uri);
					// Success leaves error null, and that null is what reaches respond.
					error = null;
				} catch (Exception failed) {
					error = failed.getMessage();
					if (error == null) {
						error = failed.getClass().getSimpleName();
					}
				}
				// respond is called on both paths, with either the error text or null.
				WhisperActivitySupport.respond(activity, webView, callback, error, null);
				return;
			}
		}
	}
}
