/*
 * Turns a dialog cancellation into a callback call: it dismisses the dialog and hands the handler
 * the cancel label from the MessageOptions.
 */
package app.tauri.dialog;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import android.content.DialogInterface;

public final class CancelClickListener implements DialogInterface.OnCancelListener {
    public final Function1 handler;
    public final MessageOptions options;

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialogInterface) {
        MessageOptions messageOptions = options;
        Intrinsics.checkNotNullParameter(messageOptions, "$args");
        dialogInterface.dismiss();
        String cancelButtonLabel = messageOptions.getCancelButtonLabel();
        // Unlike the cancel case in ButtonClickListener, a null label falls back to "Cancel"
        // instead of throwing, so the handler always receives a string.
        if (cancelButtonLabel == null) {
            cancelButtonLabel = "Cancel";
        }
        handler.invoke(cancelButtonLabel);
    }

    public CancelClickListener(Function1 callback, MessageOptions messageOptions) {
        handler = callback;
        options = messageOptions;
    }
}
