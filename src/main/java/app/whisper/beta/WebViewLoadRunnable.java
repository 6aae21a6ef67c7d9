/*
 * Loads content into a RustWebView when run. Kind 0 renders content as an HTML string, and any
 * other kind treats it as a URL to navigate to.
 */
package app.whisper.beta;

import kotlin.jvm.internal.Intrinsics;

public final class WebViewLoadRunnable implements Runnable {
    public final RustWebView view;
    public final int kind;
    public final String content;

    public WebViewLoadRunnable(RustWebView view, String content, int kind) {
        this.kind = kind;
        this.view = view;
        this.content = content;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (kind) {
            case 0:
                RustWebView webView = this.view;
                // Read only to make sure RustWebView is initialized
                int i = RustWebView.classInit;
                Intrinsics.checkNotNullParameter(webView, "this$0");
                Intrinsics.checkNotNullParameter(content, "$html");
                // The two null arguments leave the base URL and the history URL to WebView
                // defaults, and the markup is read as UTF-8 HTML.
                webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
                return;
            default:
                RustWebView webView2 = this.view;
                int i2 = RustWebView.classInit;
                Intrinsics.checkNotNullParameter(webView2, "this$0");
                Intrinsics.checkNotNullParameter(content, "$url");
                // Here content must be a URL; an HTML string passed in this branch would be
                // treated as an address.
                webView2.loadUrl(content);
                return;
        }
    }
}
