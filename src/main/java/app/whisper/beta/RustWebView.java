package app.whisper.beta;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

/** The web view the native core builds. Loads and scripts are posted to the main thread. */
public class RustWebView extends WebView {
    public static int classInit;
    /** The id the native core knows this view by. */
    public final String id;

    @SuppressLint("SetJavaScriptEnabled")
    public RustWebView(Context context, String id) {
        super(context);
        this.id = id;
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
    }

    public final String getId$tauri_android_release() {
        return id;
    }

    public final void loadUrlMainThread(String url) {
        post(new WebViewLoadRunnable(this, url, 1));
    }

    public final void loadHTMLMainThread(String html) {
        post(new WebViewLoadRunnable(this, html, 0));
    }

    /** Evaluates the script; its result goes to Rust.onEval under requestId. */
    public final void evalScript(int requestId, String script) {
        post(new MultiTaskRunnable(this, script, requestId, 0));
    }
}
