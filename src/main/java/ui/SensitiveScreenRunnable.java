/*
 * Carries an activity, its web view and the two privacy flags to the UI thread, where
 * WhisperActivitySupport.applyState sets them on the window and the view.
 */
package ui;

import android.app.Activity;
import android.webkit.WebView;

import app.whisper.shared.WhisperActivitySupport;

/** Posted to the UI thread: applies the privacy pair to the activity and its web view. */
public final class SensitiveScreenRunnable implements Runnable {
    public final int kind;
    public final Activity activity;
    public final WebView webView;
    public final boolean hidePreview;
    public final boolean sensitiveContent;

    public SensitiveScreenRunnable(Activity activity, WebView webView, boolean hidePreview, boolean sensitiveContent, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.webView = webView;
        this.hidePreview = hidePreview;
        this.sensitiveContent = sensitiveContent;
    }

    @Override
    public final void run() {
        // The flags are the values captured when the task was built, so a later change to them
        // needs a new task to be posted.
        WhisperActivitySupport.applyState(activity, webView, hidePreview, sensitiveContent);
    }
}
