package app.whisper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import app.tauri.plugin.JSObject;
import app.whisper.beta.MainActivity;
import app.whisper.beta.RustWebView;

import org.robolectric.Robolectric;

/** The host's part of a start: what the launcher and the tests share. */
public final class AppHost {
    private AppHost() {}

    /** What a command answered. */
    public static final class Answer {
        public volatile boolean answered;
        public volatile JSObject data;
        public volatile String error;

        @Override
        public String toString() {
            return !answered ? "(no answer)" : error != null ? "error: " + error : "ok: " + data;
        }
    }

    public static MainActivity start() {
        return start(null);
    }

    /** Installs the keystore stand-in, then builds and resumes MainActivity with the intent. */
    public static MainActivity start(Intent intent) {
        keystore.AndroidKeyStoreProvider.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Runs a command as the page would and waits up to 5 s for its answer. */
    public static Answer run(MainActivity activity, String plugin, String command, String argsJson) {
        Answer answer = new Answer();
        activity.getPluginManager().runCommand(plugin, command, argsJson, (invoke, data, error) -> {
            answer.data = data;
            answer.error = error;
            answer.answered = true;
        });
        long deadline = System.currentTimeMillis() + 5000;
        while (true) {
            idle();
            if (answer.answered || System.currentTimeMillis() > deadline) return answer;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return answer;
            }
        }
    }

    /** The web view the native core handed to the activity. */
    public static RustWebView webView(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (RustWebView) content.getChildAt(0);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
