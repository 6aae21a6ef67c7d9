/*
 * Button handler for JavaScript dialogs. It dismisses the dialog and then settles the stored
 * JsResult: kinds 0 and 2 confirm it, and kind 1 and every other kind cancel it. The WebView waits
 * for confirm or cancel to end the page's dialog call, so each branch must reach one of them.
 * Confirm reports that the user accepted and cancel reports that the user refused.
 */
package app.whisper.beta;

import kotlin.jvm.internal.Intrinsics;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

public final class JsResultClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final JsResult result;

    public JsResultClickListener(JsResult result, int kind) {
        this.kind = kind;
        this.result = result;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        int kind = this.kind;
        JsResult result = this.result;
        switch (kind) {
            case 0:
                // Read only to make sure RustWebChromeClient is initialized
                int clientInit = RustWebChromeClient.classInit;
                // The null checks on the captured result and the dialog throw before anything is
                // dismissed.
                Intrinsics.checkNotNullParameter(result, "$result");
                Intrinsics.checkNotNullParameter(dialog, "dialog");
                dialog.dismiss();
                result.confirm();
                return;
            case 1:
                int clientInit2 = RustWebChromeClient.classInit;
                Intrinsics.checkNotNullParameter(result, "$result");
                Intrinsics.checkNotNullParameter(dialog, "dialog");
                dialog.dismiss();
                result.cancel();
                return;
            case 2:
                int clientInit3 = RustWebChromeClient.classInit;
                Intrinsics.checkNotNullParameter(result, "$result");
                Intrinsics.checkNotNullParameter(dialog, "dialog");
                dialog.dismiss();
                result.confirm();
                return;
            default:
                // Kinds above 2 require a JsPromptResult and throw ClassCastException otherwise.
                // Cancelling makes the page's prompt call return null.
                JsResult promptResult = (JsPromptResult) result;
                int clientInit4 = RustWebChromeClient.classInit;
                Intrinsics.checkNotNullParameter(promptResult, "$result");
                Intrinsics.checkNotNullParameter(dialog, "dialog");
                dialog.dismiss();
                promptResult.cancel();
                return;
        }
    }
}
