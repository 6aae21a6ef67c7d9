/*
 * Boots the app under Robolectric through AppHost and prints one line each for the activity and
 * its lifecycle state, the web view and its page, the two JavaScript interfaces, the plugin keys,
 * the window flags and the native call records. When the command property is set, it is split into
 * plugin and command and run through AppHost with the args property, which defaults to an empty
 * JSON object, and the answer is printed.
 */
package app.whisper;

import static org.robolectric.Shadows.shadowOf;

import android.view.WindowManager;

import app.whisper.beta.MainActivity;
import app.whisper.beta.Rust;
import app.whisper.beta.RustWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app: mvn -B -q test -Dtest=Start [-Dcommand=plugin.command -Dargs='{json}'].
 * Prints what came up and, given a command, its answer.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        MainActivity activity = AppHost.start();
        RustWebView view = AppHost.webView(activity);
        ShadowWebView web = shadowOf(view);
        int flags = activity.getWindow().getAttributes().flags;
        System.out.println("activity:  " + activity.getClass().getName() + " " + activity.getLifecycle().getCurrentState());
        // A page loaded through loadDataWithBaseURL prints as html; otherwise the last loaded URL
        // is printed, which is null if nothing was loaded.
        System.out.println("web view:  " + view.getClass().getSimpleName() + " id=" + view.id
                + " page=" + (web.getLastLoadDataWithBaseURL() != null ? "html" : web.getLastLoadedUrl()));
        System.out.println("bridge:    ipc=" + name(web.getJavascriptInterface("ipc"))
                + " WhisperAndroid=" + name(web.getJavascriptInterface("WhisperAndroid")));
        System.out.println("plugins:   " + activity.getPluginManager().plugins.keySet());
        System.out.println("window:    flags=0x" + Integer.toHexString(flags)
                + " secure=" + ((flags & WindowManager.LayoutParams.FLAG_SECURE) != 0));
        System.out.println("native:    " + Rust.records());
        String command = System.getProperty("command", "");
        if (!command.isEmpty()) {
            // Splits at the first dot only, so "a.b.c" runs command "b.c" of plugin "a"; with no
            // dot, indexOf gives -1, Math.max turns that into 0, and the plugin is empty while the
            // command is the whole string.
            int dot = command.indexOf('.');
            AppHost.Answer answer = AppHost.run(activity, command.substring(0, Math.max(dot, 0)),
                    command.substring(dot + 1), System.getProperty("args", "{}"));
            System.out.println(command + " -> " + answer);
        }
    }

    /**
     * Prints "-" for an interface that is not attached, so a missing bridge still gives a readable
     * line.
     */
    private static String name(Object o) {
        return o == null ? "-" : o.getClass().getSimpleName();
    }
}
