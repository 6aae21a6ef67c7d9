package app.whisper.shared;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;

import app.whisper.beta.WebViewActionRunnable;
import app.whisper.biometric.PermissionResultHandler;
import app.whisper.biometric.PermissionResultHandler2;
import app.whisper.biometric.StopTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

import support.SharedCompanion;

/**
 * State and helpers the activity, the page bridge and their posted tasks share: the privacy pair,
 * the last system-bar insets, the waiting permission answers, and the file moves between the
 * page's cache folders and documents the user picked.
 */
public final class WhisperActivitySupport {
    public static final SharedCompanion Companion = new SharedCompanion();

    /** Set once the first web view of this process cleared the export folder. */
    public static boolean exportCacheCleared;

    /** The last system-bar insets in pixels (ui.ViewCallback), or null before any arrived. */
    public static Insets callbackRef;

    /**
     * The privacy pair last applied: hide the preview in recents, mark the page's content
     * sensitive.
     */
    public static boolean state;
    public static boolean stateDetail;

    /** The page's waiting notification (code 11) and microphone (code 10) answers. */
    public static PermissionResultHandler primaryStatus;
    public static PermissionResultHandler secondaryStatus;

    /** The waiting Bluetooth request (code 12) and the listeners its answer goes to. */
    public static PermissionResultHandler2 permissionRequest;
    public static final ArrayList pendingPermissionCallbacks = new ArrayList();

    private WhisperActivitySupport() {
    }

    /** Tells the native core whether the app is in front. */
    public static native void reportLifecycleState(boolean foreground);

    public static void setSecureScreen(Activity activity, boolean on) {
        if (on) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Remembers the privacy pair and applies it: hidePreview keeps the app's preview out of the
     * recents screen (API 33+), sensitiveContent marks the page's content sensitive, so screen
     * sharing hides it (API 35+). FLAG_SECURE is left to setSecureScreen, autofill to MainActivity.
     * Without a web view only the activity's half applies; StopTask 5 gives the remembered pair to
     * the web view once it exists.
     */
    public static void applyState(Activity activity, WebView webView, boolean hidePreview, boolean sensitiveContent) {
        state = hidePreview;
        stateDetail = sensitiveContent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.setRecentsScreenshotEnabled(!hidePreview);
        }
        if (webView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            webView.setContentSensitivity(sensitiveContent
                    ? View.CONTENT_SENSITIVITY_SENSITIVE
                    : View.CONTENT_SENSITIVITY_AUTO);
        }
    }

    /** Calls the page's function(id, state), for an answer to a permission request. */
    public static void runWebCallback(Activity activity, WebView webView, String function, String id, String state) {
        String script = function + "(" + quote(id) + "," + quote(state) + ")";
        activity.runOnUiThread(new WebViewActionRunnable(webView, script, 1));
    }

    /** Calls the page's callback(error, path); the one not given is null. */
    public static void respond(Activity activity, WebView webView, String callback, String error, String path) {
        String script = callback + "(" + quote(error) + "," + quote(path) + ")";
        activity.runOnUiThread(new WebViewActionRunnable(webView, script, 2));
    }

    private static String quote(String value) {
        return value == null ? "null" : JSONObject.quote(value);
    }

    /** granted, denied once the prompt was answered for good, or undetermined. */
    public static String microphonePermissionState(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
            return "granted";
        }
        if (activity.getSharedPreferences("whisper_permissions", Context.MODE_PRIVATE).getBoolean("microphone_asked", false)) {
            return "denied";
        }
        return "undetermined";
    }

    /**
     * Answers the handler with the Bluetooth permission state at once when it is settled.
     * Otherwise the handler waits for the answer to one request (code 12), which a later call
     * joins rather than asking again.
     */
    public static void requestBluetoothPermission(Activity activity, Function1 handler) {
        // From API 31 Bluetooth has its own permissions; before, scanning needs the location.
        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[] {"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_ADVERTISE"}
                : new String[] {"android.permission.ACCESS_FINE_LOCATION"};
        boolean granted = true;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        String status = granted ? "granted"
                : activity.getSharedPreferences("whisper_permissions", Context.MODE_PRIVATE).getBoolean("bluetooth_asked", false) ? "denied" : "undetermined";
        if (!status.equals("undetermined")) {
            handler.invoke(status);
            return;
        }
        synchronized (pendingPermissionCallbacks) {
            pendingPermissionCallbacks.add(handler);
            if (permissionRequest != null) {
                return;
            }
            permissionRequest = new PermissionResultHandler2(1, activity, permissions[0]);
        }
        activity.runOnUiThread(new StopTask(6, activity, permissions));
    }

    /** The document's display name (its last path segment when it has none) and mime type. */
    public static kotlin.Pair<String, String> queryDocumentInfo(ContentResolver resolver, Uri uri) {
        String name = null;
        try (Cursor cursor = resolver.query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                name = cursor.getString(0);
            }
        }
        if (name == null || name.isEmpty()) {
            name = uri.getLastPathSegment() != null ? uri.getLastPathSegment() : "document";
        }
        return new kotlin.Pair<>(name, resolver.getType(uri));
    }

    /**
     * Copies the document into whisper-import/<fresh folder>/<display name> and returns that file.
     * A document over maxBytes or one that can't be read leaves nothing behind and throws.
     */
    public static File copyDocumentToCache(Activity activity, Uri uri, long maxBytes) throws IOException {
        ContentResolver resolver = activity.getContentResolver();
        String name = queryDocumentInfo(resolver, uri).getFirst();
        File folder = new File(new File(activity.getCacheDir(), "whisper-import"), UUID.randomUUID().toString());
        folder.mkdirs();
        File file = new File(folder, name);
        try (InputStream in = resolver.openInputStream(uri)) {
            if (in == null) {
                throw new IOException("unreadable");
            }
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long total = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    total += read;
                    if (total > maxBytes) {
                        throw new IOException("larger than " + maxBytes + " bytes");
                    }
                    out.write(buffer, 0, read);
                }
            }
        } catch (IOException | RuntimeException e) {
            file.delete();
            folder.delete();
            throw e;
        }
        return file;
    }

    /** Writes the file to the document the user chose. */
    public static void exportFile(Activity activity, File file, Uri uri) throws IOException {
        try (InputStream in = new FileInputStream(file); OutputStream out = activity.getContentResolver().openOutputStream(uri)) {
            if (out == null) {
                throw new IOException("the document can't be written");
            }
            kotlin.io.ByteStreamsKt.copyTo(in, out, 8192);
        }
    }

    /** Pixels to dp, rounded. */
    public static int divideRounded(int px, float density) {
        return Math.round(px / density);
    }
}
