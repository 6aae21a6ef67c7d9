/*
 * Defers one WebView action, chosen by kind. Kind 0 loads the string field as a URL. Kinds 1 and 2
 * and every other kind evaluate it as JavaScript with no result callback. Android expects WebView
 * methods to be called on the thread that owns the view, so callers must run these runnables
 * there.
 */
package app.whisper.beta;

import kotlin.jvm.internal.Intrinsics;

import android.webkit.WebView;

import androidx.core.graphics.Insets;

import app.whisper.shared.WhisperActivitySupport;

public final class WebViewActionRunnable implements Runnable {
    public final int kind;
    public final WebView webView;
    public final String script;

    public WebViewActionRunnable(WebView webView, String script, int kind) {
        this.kind = kind;
        this.webView = webView;
        this.script = script;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (kind) {
            case 0:
                WebView webView = this.webView;
                // In this branch the script field holds a URL, not a script.
                String url = this.script;
                // Read only to make sure RustWebViewClient is initialized
                int i = RustWebViewClient.classInit;
                Intrinsics.checkNotNullParameter(webView, "$view");
                Intrinsics.checkNotNullParameter(url, "$it");
                webView.loadUrl(url);
                return;
            case 1:
                WebView webView2 = this.webView;
                String script = this.script;
                // Reading this static field makes sure WhisperActivitySupport is initialized
                // before the script runs.
                Insets ref = WhisperActivitySupport.callbackRef;
                Intrinsics.checkNotNullParameter(webView2, "$webView");
                Intrinsics.checkNotNullParameter(script, "$script");
                // With a null callback, the script still runs asynchronously but its return value
                // is discarded.
                webView2.evaluateJavascript(script, null);
                return;
            case 2:
                WebView webView3 = this.webView;
                String script2 = this.script;
                Insets ref2 = WhisperActivitySupport.callbackRef;
                Intrinsics.checkNotNullParameter(webView3, "$webView");
                Intrinsics.checkNotNullParameter(script2, "$script");
                webView3.evaluateJavascript(script2, null);
                return;
            default:
                WebView webView4 = this.webView;
                String script3 = this.script;
                Insets ref3 = WhisperActivitySupport.callbackRef;
                Intrinsics.checkNotNullParameter(webView4, "$webView");
                Intrinsics.checkNotNullParameter(script3, "$script");
                webView4.evaluateJavascript(script3, null);
                return;
        }
    }
}
