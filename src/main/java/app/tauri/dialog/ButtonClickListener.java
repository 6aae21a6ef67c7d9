/*
 * Reports which dialog button was pressed by dismissing the dialog and passing one label string to
 * a single callback. The kind value set at construction decides how options is read. Kinds 0 and 1
 * cast it to MessageOptions and take its no or cancel label. Any other kind uses options itself as
 * the label string.
 */
package app.tauri.dialog;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import android.content.DialogInterface;

public final class ButtonClickListener implements DialogInterface.OnClickListener {
    public final Function1 handler;
    public final int kind;
    public final Object options;

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        String label;
        // A null no or cancel label makes checkNotNull throw after the dialog has already been
        // dismissed, so in that case the handler is never called.
        switch (kind) {
            case 0:
                MessageOptions messageOptions = (MessageOptions) options;
                Intrinsics.checkNotNullParameter(messageOptions, "$args");
                dialogInterface.dismiss();
                label = messageOptions.getNoButtonLabel();
                Intrinsics.checkNotNull(label);
                handler.invoke(label);
                return;
            case 1:
                MessageOptions messageOptions2 = (MessageOptions) options;
                Intrinsics.checkNotNullParameter(messageOptions2, "$args");
                dialogInterface.dismiss();
                label = messageOptions2.getCancelButtonLabel();
                Intrinsics.checkNotNull(label);
                handler.invoke(label);
                return;
            default:
                String okButtonLabel = (String) options;
                dialogInterface.dismiss();
                handler.invoke(okButtonLabel);
                return;
        }
    }

    /**
     * The arguments come in the order callback, options, kind, which differs from the order of the
     * fields.
     */
    public ButtonClickListener(Function1 callback, Object options, int kind) {
        this.kind = kind;
        this.handler = callback;
        this.options = options;
    }
}
