/*
 * Answers a JavaScript prompt dialog. On click it dismisses the dialog, trims the text typed into
 * the EditText and passes it to JsPromptResult.confirm, which supplies the value the page's prompt
 * call returns.
 */
package app.whisper.beta;

import kotlin.jvm.internal.Intrinsics;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.widget.EditText;

public final class JsPromptConfirmListener implements DialogInterface.OnClickListener {
    public final EditText input;
    public final JsPromptResult promptResult;

    public JsPromptConfirmListener(EditText input, JsPromptResult promptResult) {
        this.input = input;
        this.promptResult = promptResult;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        // Read only to make sure RustWebChromeClient is initialized
        int clientInit = RustWebChromeClient.classInit;
        Intrinsics.checkNotNullParameter(dialog, "dialog");
        dialog.dismiss();
        String text = this.input.getText().toString();
        // Trim whitespace and control characters from both ends
        int length = text.length() - 1;
        int i = 0;
        boolean startFound = false;
        // This is a two-pointer scan. First i moves right to the first non-blank character, then
        // length moves left; any character at or below U+0020 counts as blank. For "  hi \n", i
        // stops at 2 and length stops at 3, giving "hi". An all-blank text ends with i past length
        // and yields an empty string.
        while (i <= length) {
            char c = text.charAt(!startFound ? i : length);
            boolean whitespace = c <= ((char) 0x20) || c == ' ';
            if (!startFound) {
                if (!whitespace) {
                    startFound = true;
                } else {
                    i++;
                }
            } else if (!whitespace) {
                break;
            } else {
                length--;
            }
        }
        String trimmed = text.subSequence(i, length + 1).toString();
        this.promptResult.confirm(trimmed);
    }
}
