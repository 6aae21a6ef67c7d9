// Stand-in for the app's native core (its own native library, not in this project): what it is told
// and what it does at start.
package app.whisper.beta;

import android.util.Log;

import app.tauri.dialog.DialogPlugin;
import app.tauri.plugin.PluginManager;
import app.whisper.shared.BiometricPlugin;
import app.whisper.shared.BluetoothPlugin;
import app.whisper.shared.CallMicPlugin;
import app.whisper.shared.InstallerPlugin;
import app.whisper.shared.LanPlugin;
import app.whisper.shared.ScreenProtectionPlugin;
import app.whisper.shared.TunnelPlugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Records every call and native report (entries "name(arg,arg,...)") and logs it. Loads the native
 * stand-in, which reports through record. The library is copied to a fresh file first: a library
 * binds to one class loader, and a test run may make several.
 */
public final class Rust {
    private static final List<String> RECORDS = new ArrayList<>();

    static {
        try (InputStream in = Rust.class.getResourceAsStream("/libwhisper_native.so")) {
            if (in == null) throw new UnsatisfiedLinkError("libwhisper_native.so is not on the class path");
            File copy = File.createTempFile("whisper_native", ".so");
            copy.deleteOnExit();
            Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            System.load(copy.getAbsolutePath());
        } catch (IOException e) {
            throw new UnsatisfiedLinkError("cannot copy libwhisper_native.so: " + e);
        }
    }

    private Rust() {}

    public static void ipc(String viewId, String url, String message) {
        record("ipc(" + viewId + "," + url + "," + message + ")");
    }

    public static void onEval(String viewId, int requestId, String result) {
        record("onEval(" + viewId + "," + requestId + "," + result + ")");
    }

    public static void record(String entry) {
        synchronized (RECORDS) {
            RECORDS.add(entry);
        }
        Log.i("Rust", entry);
    }

    public static List<String> records() {
        synchronized (RECORDS) {
            return new ArrayList<>(RECORDS);
        }
    }

    public static void clear() {
        synchronized (RECORDS) {
            RECORDS.clear();
        }
    }

    /** At start: builds the web view with its clients and Ipc, hands it over, loads a page and the plugins. */
    public static void create(WryActivity activity) {
        RustWebView view = new RustWebView(activity, "main");
        RustWebViewClient client = new RustWebViewClient();
        view.setWebViewClient(client);
        view.setWebChromeClient(new RustWebChromeClient(activity));
        view.addJavascriptInterface(new Ipc(view, client), "ipc");
        activity.setWebView(view);
        view.loadHTMLMainThread("<!doctype html><html><body></body></html>");
        if (activity instanceof TauriActivity) {
            PluginManager plugins = ((TauriActivity) activity).getPluginManager();
            plugins.load("bluetooth", new BluetoothPlugin(activity));
            plugins.load("call-mic", new CallMicPlugin(activity));
            plugins.load("lan", new LanPlugin(activity));
            plugins.load("screen-protection", new ScreenProtectionPlugin(activity));
            plugins.load("installer", new InstallerPlugin(activity));
            plugins.load("tunnel", new TunnelPlugin(activity));
            plugins.load("biometric", new BiometricPlugin(activity));
            plugins.load("dialog", new DialogPlugin(activity));
        }
        record("create(" + view.id + ")");
    }
}
