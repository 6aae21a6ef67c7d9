/*
 * Runs when a JavaScript dialog is cancelled rather than answered with a button. It dismisses the
 * dialog and then calls cancel on the stored JsResult, which tells the WebView the dialog is over
 * so the page's pending call returns. Every kind runs the same steps. Kinds 0 and 1 accept any
 * JsResult, while every other kind first casts it to JsPromptResult.
 */
package app.whisper.beta;

import kotlin.jvm.internal.Intrinsics;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

public final class JsResultCancelListener implements DialogInterface.OnCancelListener {
    public final int kind;
    public final JsResult result;

    public JsResultCancelListener(JsResult result, int kind) {
        this.kind = kind;
        this.result = result;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialog) {
        int kind = this.kind;
        JsResult result = this.result;
        switch (kind) {
            case 0:
                // Read only to make sure RustWebChromeClient is initialized
                int clientInit = RustWebChromeClient.classInit;
                Intrinsics.checkNotNullParameter(result, "$result");
                Intrinsics.checkNotNullParameter(dialog, "dialog");
                // Dismissing closes the dialog window; cancel alone would only settle the page's
                // pending call.
                dialog.dismiss();
                result.cancel();
                return;
            case 1:
                int clientInit2 = RustWebChromeClient.classInit;
                Intrinsics.checkNotNullParameter(result, "$result");
                Intrinsics.checkNotNullParameter(dialog, "dialog");
                dialog.dismiss();
                result.cancel();
                return;
            default:
                // For any kind other than 0 or 1, this cast throws ClassCastException if the
                // stored result is not a JsPromptResult.
                JsResult promptResult = (JsPromptResult) result;
                int clientInit3 = RustWebChromeClient.classInit;
                Intrinsics.checkNotNullParameter(promptResult, "$result");
                Intrinsics.checkNotNullParameter(dialog, "dialog");
                dialog.dismiss();
                promptResult.cancel();
                return;
        }
    }
}
