/*
 * Stores the system-bar insets from each dispatch into WhisperActivitySupport.callbackRef as
 * androidx Insets, overwriting the value before. It returns the same insets object, so the web
 * view's own inset handling sees them unconsumed.
 */
package ui;

import android.app.Activity;
import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.WebView;

import app.whisper.shared.WhisperActivitySupport;

/**
 * The web view's insets listener: remembers the last system-bar insets, in pixels, for the page's
 * systemInsets call, and passes the insets on unchanged.
 */
public final class ViewCallback implements View.OnApplyWindowInsetsListener {
    public final int kind;
    public final Activity activity;
    public final WebView webView;

    public ViewCallback(int kind, Activity activity, WebView webView) {
        this.kind = kind;
        this.activity = activity;
        this.webView = webView;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        // From API 30 (R) the typed getInsets call is used, and older releases read the
        // system-window insets instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
            // For example, a 63 px status bar and a 126 px navigation bar are stored as (0, 63, 0,
            // 126).
            WhisperActivitySupport.callbackRef = androidx.core.graphics.Insets.of(bars.left, bars.top, bars.right, bars.bottom);
        } else {
            WhisperActivitySupport.callbackRef = androidx.core.graphics.Insets.of(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        }
        return insets;
    }
}
