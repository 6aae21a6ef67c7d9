/*
 * Takes the string a WebView returns from evaluateJavascript and forwards it to Rust.onEval,
 * together with the view's id and the request id given at construction, so the native side can
 * match the value to its request.
 */
package app.whisper.beta;

import kotlin.jvm.internal.Intrinsics;

import android.webkit.ValueCallback;

public final class EvalResultCallback implements ValueCallback {
    public final RustWebView webView;
    public final int requestId;

    public EvalResultCallback(RustWebView webView, int requestId) {
        this.webView = webView;
        this.requestId = requestId;
    }

    @Override // android.webkit.ValueCallback
    public final void onReceiveValue(Object value) {
        String result = (String) value;
        // Read only to make sure RustWebView is initialized
        int viewInit = RustWebView.classInit;
        RustWebView webView = this.webView;
        Intrinsics.checkNotNullParameter(webView, "this$0");
        String id = webView.id;
        // A null result throws here and never reaches Rust.onEval.
        Intrinsics.checkNotNull(result);
        Rust.onEval(id, requestId, result);
    }
}
