/*
 * Checks what a fresh start of MainActivity must leave behind: a resumed, secure window; both
 * JavaScript interfaces; plugins registered in a fixed order; an emptied export cache; and a
 * lifecycle report to the native side. It also checks that only a flag file reading exactly "off"
 * turns screen protection off, and that a relaunch from history keeps the intent action but drops
 * its data.
 */
package app.whisper.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager;

import androidx.lifecycle.Lifecycle;

import app.whisper.AppHost;
import app.whisper.shared.WhisperActivitySupport;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startBuildsWebViewBridgeAndPluginsAndClearsExports() throws Exception {
        // Puts a one-byte file in the export cache beforehand so the start can be shown to delete
        // it.
        File exports = new File(RuntimeEnvironment.getApplication().getCacheDir(), "whisper-export");
        exports.mkdirs();
        File leftover = new File(exports, "old.txt");
        Files.write(leftover.toPath(), new byte[] {1});
        // Resets the static flag and the native records first, since the assertions below expect
        // this start to clear the folder and to log reportLifecycleState afresh.
        WhisperActivitySupport.exportCacheCleared = false;
        Rust.clear();

        MainActivity activity = AppHost.start();

        assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
        assertTrue(secure(activity));
        ShadowWebView web = shadowOf(AppHost.webView(activity));
        assertTrue(web.getJavascriptInterface("WhisperAndroid") != null);
        assertTrue(web.getJavascriptInterface("ipc") instanceof Ipc);
        // Compared as an ordered list, so the iteration order of the plugin map is part of what is
        // tested.
        assertEquals(Arrays.asList("bluetooth", "call-mic", "lan", "screen-protection", "installer", "tunnel",
                "biometric", "dialog"), Arrays.asList(activity.getPluginManager().plugins.keySet().toArray()));
        assertFalse(leftover.exists());
        assertTrue(Rust.records().contains("reportLifecycleState(true)"));
    }

    @Test
    public void screenProtectionIsOffOnlyForExactlyOff() throws Exception {
        File flag = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "screen-protection");
        // A trailing newline is not ignored: "off\n" still leaves the window secure, and only the
        // bare "off" clears the flag.
        Files.write(flag.toPath(), "off\n".getBytes());
        assertTrue(secure(AppHost.start()));
        Files.write(flag.toPath(), "off".getBytes());
        assertFalse(secure(AppHost.start()));
    }

    @Test
    public void relaunchFromHistoryDropsDataButKeepsAction() {
        Uri uri = Uri.parse("whisper://open/chat");
        Intent fresh = new Intent(Intent.ACTION_VIEW, uri);
        assertEquals(uri, AppHost.start(fresh).getIntent().getData());

        // The same URI as the fresh launch, so the only difference is
        // FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY.
        Intent history = new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        Intent seen = AppHost.start(history).getIntent();
        assertNull(seen.getData());
        assertEquals(Intent.ACTION_VIEW, seen.getAction());
    }

    private static boolean secure(MainActivity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }
}
