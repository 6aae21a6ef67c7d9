package app.tauri.dialog;

import Q2.l_2;

import R2.d_2;

import android.content.DialogInterface;

/**
 * Treats a dismissal by back press or by touching outside the dialog as if the cancel button was
 * pressed.
 */
public final class CancelClickListener implements DialogInterface.OnCancelListener {
    public final l_2 handler;
    public final MessageOptions options;

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialogInterface) {
        MessageOptions messageOptions = options;
        d_2.e("$args", messageOptions);
        dialogInterface.dismiss();
        String cancelButtonLabel = messageOptions.getCancelButtonLabel();
        // Falls back to "Cancel" so the handler always receives a non-null label even when no
        // cancel label was set.
        if (cancelButtonLabel == null) {
            cancelButtonLabel = "Cancel";
        }
        ((DialogPlugin$showMessageDialog$handler$1) handler).b(cancelButtonLabel);
    }

    public CancelClickListener(l_2 callback, MessageOptions messageOptions) {
        handler = callback;
        options = messageOptions;
    }
}
