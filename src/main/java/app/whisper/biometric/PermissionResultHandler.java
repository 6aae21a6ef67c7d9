/*
 * Function1 that takes a permission answer string, may record in SharedPreferences that the user
 * was asked, and forwards a status to the web view through runWebCallback with the stored callback
 * id. Mode 0 handles microphone answers under the microphone callback name; any other mode handles
 * notification answers, and each mode uses its own preferences file.
 */
package app.whisper.biometric;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;

import app.whisper.beta.MainActivity;
import app.whisper.shared.WhisperActivitySupport;

public final class PermissionResultHandler extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    public final int mode;
    public final String $callbackId;
    public final MainActivity activity;
    public final WebView $webView;

    public PermissionResultHandler(MainActivity activity, WebView webView, String callbackId, int mode) {
        super(1);
        this.mode = mode;
        this.activity = activity;
        this.$webView = webView;
        this.$callbackId = callbackId;
    }

    @Override
    public final Object invoke(Object p) {
        return switch (this.mode) {
            case 0 -> {
                // The answer is cast to String, so a non-String argument throws a
                // ClassCastException here.
                String reported = (String) p;
                MainActivity activity = this.activity;
                // A denial is remembered below API 30 or when the RECORD_AUDIO check passes;
                // otherwise it is reported as undetermined.
                boolean settled = reported.equals("granted")
                        || reported.equals("denied")
                        && (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || ActivityCompat.shouldShowRequestPermissionRationale(activity, "android.permission.RECORD_AUDIO"));
                // For example, "denied" on API 30 or newer with the rationale check false leaves
                // settled false, so nothing is stored. Any answer other than "granted" or "denied"
                // is likewise not stored.
                if (settled) {
                    // apply() queues the write in the background rather than blocking this call.
                    activity.getSharedPreferences("whisper_permissions", Context.MODE_PRIVATE).edit().putBoolean("microphone_asked", true).apply();
                }
                // Only an unsettled "denied" is rewritten, to "undetermined"; "granted" and any
                // other string pass through unchanged.
                String status = reported.equals("denied") && !settled ? "undetermined" : reported;
                WhisperActivitySupport.runWebCallback(activity, this.$webView, "__whisperAndroidMicrophonePermission", this.$callbackId, status);
                yield kotlin.Unit.INSTANCE;
            }
            default -> {
                MainActivity activity = this.activity;
                String answer = (String) p;
                // Every notification answer except "undetermined" marks the user as asked, and the
                // flag is kept in a separate "whisper-notifier" file.
                if (!answer.equals("undetermined")) {
                    SharedPreferences.Editor editor = activity.getSharedPreferences("whisper-notifier", Context.MODE_PRIVATE).edit();
                    editor.putBoolean("asked", true).apply();
                }
                WhisperActivitySupport.runWebCallback(activity, this.$webView, "__whisperAndroidNotificationPermission", this.$callbackId, answer);
                // Both branches return Unit, since the caller uses only the side effects.
                yield kotlin.Unit.INSTANCE;
            }
        };
    }
}
