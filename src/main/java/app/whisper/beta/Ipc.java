/*
 * Exposes postMessage to page JavaScript and forwards each non-null message to Rust.ipc, tagged
 * with the web view's id and the client's current URL.
 */
package app.whisper.beta;

import android.webkit.JavascriptInterface;

import kotlin.jvm.internal.Intrinsics;

public final class Ipc {
    public final RustWebView webView;
    public final RustWebViewClient webViewClient;

    @JavascriptInterface
    public final void postMessage(String message) {
        // A null message is dropped without reaching Rust.
        if (message != null) {
            Rust.ipc(this.webView.getId$tauri_android_release(), this.webViewClient.currentUrl, message);
        }
    }

    public Ipc(RustWebView rustWebView, RustWebViewClient rustWebViewClient) {
        Intrinsics.checkNotNullParameter(rustWebView, "webView");
        Intrinsics.checkNotNullParameter(rustWebViewClient, "webViewClient");
        this.webView = rustWebView;
        this.webViewClient = rustWebViewClient;
    }
}
