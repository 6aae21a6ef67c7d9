/*
 * Runnable that turns a URI string into a cached file path for a web page. It passes the URI and
 * the byte limit to WhisperActivitySupport.copyDocumentToCache, then answers the page's callback
 * through respond. On success it sends the file path; on failure it sends an error text.
 */
package app.whisper.biometric;

import android.net.Uri;
import android.webkit.WebView;

import app.whisper.beta.MainActivity;
import app.whisper.shared.WhisperActivitySupport;

public final class FileSaveTask implements Runnable {
    public final String $callbackName;
    public final long $maxBytes;
    public final MainActivity activity;
    public final String $url;
    public final WebView $webView;

    public FileSaveTask(MainActivity activity, String url, long maxBytes, WebView webView, String callbackName) {
        this.activity = activity;
        this.$url = url;
        this.$maxBytes = maxBytes;
        this.$webView = webView;
        this.$callbackName = callbackName;
    }

    @Override
    public final void run() {
        // The fields are read into locals once, so the whole run works on one snapshot of the
        // task's inputs.
        MainActivity activity = this.activity;
        String url = this.$url;
        long maxBytes = this.$maxBytes;
        WebView webView = this.$webView;
        String callbackName = this.$callbackName;
        try {
            Uri uri = Uri.parse(url);
            // Any exception from parsing, copying or reading the path lands in the catch below, so
            // the page still gets an answer.
            String path = WhisperActivitySupport.copyDocumentToCache(activity, uri, maxBytes).getAbsolutePath();
            // In the success form the error argument is null and the path is the copied file's
            // absolute path.
            WhisperActivitySupport.respond(activity, webView, callbackName, null, path);
        } catch (Exception e) {
            // Report the failure with its message, or its class name when there is none.
            String message = e.getMessage();
            if (message == null) {
                message = e.getClass().getSimpleName();
            }
            // The failure form mirrors the success call, with the message in the error slot and
            // null as the path.
            WhisperActivitySupport.respond(activity, webView, callbackName, message, null);
        }
    }
}
