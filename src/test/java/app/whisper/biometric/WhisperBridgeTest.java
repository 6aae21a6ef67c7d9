/*
 * Exercises the WhisperAndroid bridge end to end: file export and import through a test document
 * provider, a timed clipboard, permission prompts answered through the activity's result dispatch,
 * and screen privacy, insets, moving to back and the screen-protection plugin. Before each test
 * the app starts, the WebView is found by walking the window's views, and the provider is
 * registered under authority "docs" over a folder holding in.txt with "hello". Calls that answer
 * the page asynchronously are observed by polling the last script the WebView evaluated and
 * parsing its arguments.
 */
package app.whisper.biometric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.WebView;

import app.whisper.AppHost;
import app.whisper.beta.MainActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class WhisperBridgeTest {
    /** A document provider over a folder: content://docs/<file name>. */
    public static class Docs extends ContentProvider {
        /**
         * Static because the provider instance is created by Robolectric; the setup assigns it
         * before registering the provider.
         */
        static File dir;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {"_display_name"});
            c.addRow(new Object[] {u.getLastPathSegment()});
            return c;
        }
        @Override public String getType(Uri u) { return "text/plain"; }
        /**
         * Opens the named file in dir with the requested mode, so writes through the provider land
         * in the folder and a missing file throws FileNotFoundException.
         */
        @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(dir, u.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
        }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    static final String MIC = "android.permission.RECORD_AUDIO";
    MainActivity activity;
    WebView web;
    WhisperBridge bridge;

    @Before
    public void start() throws Exception {
        activity = AppHost.start();
        web = find(activity.getWindow().getDecorView());
        bridge = (WhisperBridge) shadowOf(web).getJavascriptInterface("WhisperAndroid");
        Docs.dir = new File(activity.getFilesDir(), "docs");
        Docs.dir.mkdirs();
        Files.write(new File(Docs.dir, "in.txt").toPath(), "hello".getBytes());
        Robolectric.setupContentProvider(Docs.class, "docs");
    }

    /**
     * Depth-first search returning the first WebView found, or null when the tree has none.
     */
    static WebView find(View v) {
        if (v instanceof WebView) return (WebView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = find(((ViewGroup) v).getChildAt(i));
            if (w != null) return w;
        }
        return null;
    }

    /** Waits for the page call that starts with prefix. */
    String page(String prefix) throws InterruptedException {
        // Up to 500 rounds of idling and a 10 ms sleep; if nothing matches, the last script is
        // returned anyway so the failing assertion shows what arrived.
        for (int i = 0; i < 500; i++) {
            AppHost.idle();
            String js = shadowOf(web).getLastEvaluatedJavascript();
            if (js != null && js.startsWith(prefix)) return js;
            Thread.sleep(10);
        }
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    static JSONArray args(String js) throws Exception {
        // Keeps what lies between the first '(' and the final character and wraps it in brackets,
        // so "saved(null,null)" parses as [null,null].
        return new JSONArray("[" + js.substring(js.indexOf('(') + 1, js.length() - 1) + "]");
    }

    /** Answers the system's permission dialog as Android does. */
    void answer(int code, String permission, int result) {
        // The who string under which Activity delivers permission results; code must match the
        // request code the bridge used.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", code, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
    }

    boolean secure() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    @Test
    public void exportsAFileOfTheExportFolderToTheChosenDocument() throws Exception {
        File exported = new File(bridge.exportDir(), "note.txt");
        // The export folder is whisper-export in the cache directory.
        assertEquals(new File(activity.getCacheDir(), "whisper-export"), exported.getParentFile());
        Files.write(exported.toPath(), "secret".getBytes());
        bridge.copyFileToUri("saved", exported.getPath(), "content://docs/out.txt");
        // Two nulls tell the page that the copy succeeded with no error.
        assertEquals("saved(null,null)", page("saved("));
        assertEquals("secret", new String(Files.readAllBytes(new File(Docs.dir, "out.txt").toPath())));
        bridge.discardExport(exported.getPath());
        assertFalse(exported.exists());
    }

    @Test
    public void importsADocumentIntoAFreshFolder() throws Exception {
        JSONObject doc = new JSONObject(bridge.describeDocument("content://docs/in.txt"));
        assertEquals("in.txt text/plain", doc.getString("name") + " " + doc.getString("mime"));
        // Only content URIs are described; a file URI gives an empty object.
        assertEquals("{}", bridge.describeDocument("file:///sdcard/in.txt"));
        // The limit of 5 equals the length of "hello", so a document of exactly the limit is
        // accepted.
        bridge.copyFromUri("got", "content://docs/in.txt", 5);
        JSONArray got = args(page("got("));
        assertTrue(got.isNull(0));
        File imported = new File(got.getString(1));
        assertEquals("in.txt", imported.getName());
        // Each import lands in its own subfolder under whisper-import, which is why discarding
        // removes the parent folder too.
        assertEquals(new File(activity.getCacheDir(), "whisper-import"), imported.getParentFile().getParentFile());
        assertEquals("hello", new String(Files.readAllBytes(imported.toPath())));
        bridge.discardImport(imported.getPath());
        assertFalse(imported.getParentFile().exists());
    }

    @Test
    public void refusesPathsOutsideTheExportFolderAndDocumentsOverTheLimit() throws Exception {
        File outside = new File(activity.getCacheDir(), "note.txt");
        Files.write(outside.toPath(), "keep".getBytes());
        // A path that climbs out of the export folder with ".." is refused, and discardExport
        // leaves the outside file alone.
        String sneaky = bridge.exportDir() + "/../note.txt";
        bridge.copyFileToUri("saved", sneaky, "content://docs/out.txt");
        assertEquals("saved(\"not an export\",null)", page("saved("));
        assertFalse(new File(Docs.dir, "out.txt").exists());
        bridge.discardExport(sneaky);
        assertTrue(outside.exists());

        // With a limit of 4 the 5-byte document fails: an error comes first, the path is null, and
        // no import folder is left behind.
        bridge.copyFromUri("big", "content://docs/in.txt", 4);
        JSONArray big = args(page("big("));
        assertTrue(!big.isNull(0) && big.isNull(1));
        File[] left = new File(activity.getCacheDir(), "whisper-import").listFiles();
        assertTrue(left == null || left.length == 0);
        bridge.copyFromUri("gone", "content://docs/missing.txt", 100);
        // A document that cannot be opened also ends with a null path.
        assertTrue(page("gone(").endsWith(",null)"));
    }

    @Test
    public void copiesAClipThatClearsWhenDueOrWhenTheVaultIsForgotten() throws Exception {
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        // The second argument true marks the clip with IS_SENSITIVE; the third is the delay in
        // milliseconds before it is cleared.
        assertTrue(bridge.copy("pin 1234", true, 1));
        assertTrue(clipboard.getPrimaryClipDescription().getExtras().getBoolean("android.content.extra.IS_SENSITIVE"));
        assertEquals("pin 1234", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Moves both the real clock and the main looper well past the 1 ms delay before checking.
        Thread.sleep(5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(clipboard.hasPrimaryClip());

        assertTrue(bridge.copy("pin 5678", false, 600000));
        // A pending clear stores a token in whisper_clipboard; forgetVault clears the clip at once
        // and empties those preferences.
        assertTrue(activity.getSharedPreferences("whisper_clipboard", 0).contains("token"));
        bridge.forgetVault();
        assertFalse(clipboard.hasPrimaryClip());
        assertTrue(activity.getSharedPreferences("whisper_clipboard", 0).getAll().isEmpty());
    }

    @Test
    public void leavesAClipAnotherAppPutThere() throws Exception {
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        bridge.copy("pin 1234", false, 1);
        // Another app's clip replaces ours before the delay runs out and must survive when the
        // clear fires.
        clipboard.setPrimaryClip(ClipData.newPlainText("other", "theirs"));
        Thread.sleep(5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("theirs", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void asksForPagePermissionsAndAnswersThePage() throws Exception {
        assertEquals("undetermined", bridge.microphonePermission());
        bridge.requestMicrophonePermission("m1");
        AppHost.idle();
        // The microphone is requested with code 10 and notifications with code 11.
        assertEquals(10, shadowOf(activity).getLastRequestedPermission().requestCode);
        answer(10, MIC, 0);
        assertEquals("__whisperAndroidMicrophonePermission(\"m1\",\"granted\")", page("__whisperAndroidMicrophonePermission(\"m1\""));

        bridge.requestNotificationPermission("n1");
        AppHost.idle();
        assertEquals(11, shadowOf(activity).getLastRequestedPermission().requestCode);
        answer(11, "android.permission.POST_NOTIFICATIONS", -1);
        assertEquals("__whisperAndroidNotificationPermission(\"n1\",\"denied\")", page("__whisperAndroidNotificationPermission(\"n1\""));
    }

    @Test
    public void aDenialCountsOnlyWithRationaleFromApi30() throws Exception {
        bridge.requestMicrophonePermission("m1");
        answer(10, MIC, -1);
        // A refusal with no rationale to show counts as undetermined, both in the answer to the
        // page and in microphonePermission afterwards.
        assertEquals("__whisperAndroidMicrophonePermission(\"m1\",\"undetermined\")", page("__whisperAndroidMicrophonePermission(\"m1\""));
        assertEquals("undetermined", bridge.microphonePermission());

        // Once a rationale would be shown, the same refusal counts as denied.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(MIC, true);
        bridge.requestMicrophonePermission("m2");
        answer(10, MIC, -1);
        assertEquals("__whisperAndroidMicrophonePermission(\"m2\",\"denied\")", page("__whisperAndroidMicrophonePermission(\"m2\""));
        assertEquals("denied", bridge.microphonePermission());
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void appliesPrivacyInsetsAndBackWithoutDroppingTheSecureFlag() throws Exception {
        assertTrue(secure());
        assertEquals(View.CONTENT_SENSITIVITY_SENSITIVE, web.getContentSensitivity());
        // Turning the sensitive screen off moves the web view's content sensitivity to AUTO while
        // FLAG_SECURE stays set.
        bridge.setSensitiveScreen(false, false);
        AppHost.idle();
        assertEquals(View.CONTENT_SENSITIVITY_AUTO, web.getContentSensitivity());
        assertTrue(secure());

        // At hdpi, density 1.5: 63 px top becomes 42, 3 px right becomes 2, and 100 px bottom,
        // 66.67, becomes 67, so values are rounded to the nearest unit.
        web.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 63, 3, 100)).build());
        assertEquals("{\"top\":42,\"right\":2,\"bottom\":67,\"left\":0}", bridge.systemInsets());

        bridge.moveTaskToBack();
        AppHost.idle();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void screenProtectionSetsAndClearsTheSecureFlag() {
        // The plugin must answer without error and clear FLAG_SECURE; enabling it again sets the
        // flag back.
        AppHost.Answer off = AppHost.run(activity, "screen-protection", "set", "{\"enabled\":false}");
        assertTrue(off.answered);
        assertNull(off.error);
        assertFalse(secure());
        AppHost.run(activity, "screen-protection", "set", "{\"enabled\":true}");
        assertTrue(secure());
    }
}
