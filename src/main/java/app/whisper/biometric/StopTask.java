/*
 * Packs several unrelated jobs into one Runnable so they can be posted. The kind chosen at
 * construction picks the job and decides how target and argument are cast. Each case casts both
 * fields to the types its job expects. A kind that does not match its objects fails with a
 * ClassCastException when run.
 */
package app.whisper.biometric;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import app.whisper.beta.MainActivity;
import app.whisper.shared.BiometricPlugin;
import app.whisper.shared.BluetoothPlugin;
import app.whisper.shared.VideoRendition;
import app.whisper.shared.WhisperActivitySupport;

import java.util.concurrent.CountDownLatch;

/** Small posted jobs, picked by kind. */
public final class StopTask implements Runnable {
	public final int kind;
	public final Object target;
	public final Object argument;

	public StopTask(int kind, Object target, Object argument) {
		this.kind = kind;
		this.target = target;
		this.argument = argument;
	}

	/** Runs a tunnel call and answers the invoke with its result or the reason it failed. */
	public StopTask(kotlin.jvm.functions.Function0 call, Invoke invoke) {
		// Fixes the kind at 3, so the call and the invoke always reach the case that maps
		// exceptions to reasons.
		kind = 3;
		argument = invoke;
		target = call;
	}

	@Override
	public void run() {
		switch (kind) {
			case 0:
				// Hands the call and the invoke to the plugin instead of answering here.
				BiometricPlugin.runGuarded((kotlin.jvm.functions.Function0) target, (Invoke) argument);
				return;
			case 1: {
				BluetoothPlugin plugin = (BluetoothPlugin) target;
				AdvertisingCallback request = (AdvertisingCallback) argument;
				// Only forget the request if no newer one took its place.
				if (plugin.advertiseCallback == request) {
					plugin.advertiseCallback = null;
				}
				return;
			}
			case 2: {
				BluetoothPlugin plugin = (BluetoothPlugin) target;
				ScanResultCallback session = (ScanResultCallback) argument;
				// Only forget the session if no newer one took its place.
				if (plugin.scanCallback == session) {
					plugin.scanCallback = null;
				}
				return;
			}
			case 3: {
				Invoke invoke = (Invoke) argument;
				kotlin.jvm.functions.Function0 call = (kotlin.jvm.functions.Function0) target;
				try {
					// The call's result must be a JSObject. Any other type fails the cast and is
					// answered by the general catch below.
					invoke.d((JSObject) call.invoke());
				} catch (VpnPermissionLostException lost) {
					invoke.b("no-consent");
				} catch (SupersededException superseded) {
					invoke.b("superseded");
				} catch (Throwable failed) {
					Log.w("WhisperTunnel", "the tunnel call failed", failed);
					String message = failed.getMessage();
					// A failure with no message is answered with its class's simple name instead.
					invoke.b(message == null ? failed.getClass().getSimpleName() : message);
				}
				return;
			}
			case 4:
				VideoRendition.runStopJob((RenditionJob) target, (CountDownLatch) argument);
				return;
			case 5: {
				MainActivity activity = (MainActivity) target;
				WebView webView = (WebView) argument;
				WhisperActivitySupport.applyState(
					activity, webView, WhisperActivitySupport.state, WhisperActivitySupport.stateDetail);
				return;
			}
			default: {
				// Every kind outside 0 to 5 lands here. A wrong kind therefore ends as a cast of
				// target to Activity and of argument to String[].
				Activity activity = (Activity) target;
				String[] permissions = (String[]) argument;
				ActivityCompat.requestPermissions(activity, permissions, 12);
				return;
			}
		}
	}
}
