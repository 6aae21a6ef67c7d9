package app.tauri.dialog;

import Q2.l_2;

import R2.d_2;

import android.content.DialogInterface;

/**
 * One listener class serves three buttons, and kind decides how options is read. Kind 0 reports
 * the no-button label, kind 1 the cancel label, and any other kind treats options as the label
 * String itself.
 */
public final class ButtonClickListener implements DialogInterface.OnClickListener {
    public final l_2 handler;
    public final int kind;
    public final Object options;

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        String noButtonLabel;
        switch (kind) {
            case 0:
                MessageOptions messageOptions = (MessageOptions) options;
                d_2.e("$args", messageOptions);
                // The dialog is dismissed before the handler runs, so the handler sees a closed
                // dialog.
                dialogInterface.dismiss();
                noButtonLabel = messageOptions.getNoButtonLabel();
                d_2.b(noButtonLabel);
                ((DialogPlugin$showMessageDialog$handler$1) handler).b(noButtonLabel);
                return;
            case 1:
                MessageOptions messageOptions2 = (MessageOptions) options;
                d_2.e("$args", messageOptions2);
                dialogInterface.dismiss();
                noButtonLabel = messageOptions2.getCancelButtonLabel();
                d_2.b(noButtonLabel);
                ((DialogPlugin$showMessageDialog$handler$1) handler).b(noButtonLabel);
                return;
            default:
                // With a kind other than 0 or 1, options must be a String or this cast throws
                // ClassCastException.
                String str = (String) options;
                dialogInterface.dismiss();
                ((DialogPlugin$showMessageDialog$handler$1) handler).b(str);
                return;
        }
    }

    public ButtonClickListener(l_2 callback, Object obj, int i) {
        this.kind = i;
        this.handler = callback;
        this.options = obj;
    }
}
