package app.whisper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import app.tauri.plugin.JSObject;
import app.whisper.beta.MainActivity;
import app.whisper.beta.RustWebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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

    /**
     * Installs the keystore stand-in, gives the package an install time as a phone does (Robolectric
     * gives 0), then builds and resumes MainActivity with the intent.
     */
    public static ActivityController<MainActivity> launch(Intent intent) {
        keystore.AndroidKeyStoreProvider.install();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).lastUpdateTime =
            System.currentTimeMillis();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    public static MainActivity start(Intent intent) {
        return launch(intent).get();
    }

    /** Runs a command as the page would; the answer fills in when it comes. */
    public static Answer call(MainActivity activity, String plugin, String command, String argsJson) {
        Answer answer = new Answer();
        activity.getPluginManager().runCommand(plugin, command, argsJson, (invoke, data, error) -> {
            answer.data = data;
            answer.error = error;
            answer.answered = true;
        });
        return answer;
    }

    /** Runs a command as the page would and waits up to 5 s for its answer. */
    public static Answer run(MainActivity activity, String plugin, String command, String argsJson) {
        return await(call(activity, plugin, command, argsJson));
    }

    /** Runs the main looper until the answer comes, for up to 5 s. */
    public static Answer await(Answer answer) {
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
