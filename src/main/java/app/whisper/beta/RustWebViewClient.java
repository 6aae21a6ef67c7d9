package app.whisper.beta;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Keeps the URL of the page last started, which Ipc sends with each message. */
public class RustWebViewClient extends WebViewClient {
    public static int classInit;
    public String currentUrl = "about:blank";
    /** Set by the native core: the next intercepted request loads this URL instead. */
    public volatile String pendingUrlRedirect;

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        currentUrl = url;
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String redirect = pendingUrlRedirect;
        if (redirect != null) {
            pendingUrlRedirect = null;
            // Requests are intercepted off the main thread; the load is posted to it.
            new Handler(Looper.getMainLooper()).post(new WebViewActionRunnable(view, redirect, 0));
        }
        return null;
    }
}
