package app.tauri.dialog;

import android.app.Activity;
import android.app.AlertDialog;

import app.tauri.annotation.Command;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.Plugin;

/** Shows message dialogs for the page and answers with the label of the button pressed. */
@TauriPlugin
public final class DialogPlugin extends Plugin {
    private final Activity activity;

    public DialogPlugin(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    /**
     * Shows the message with an OK button (its label, or "Ok"), and a no and a cancel button only
     * when their labels are given. A back press or a touch outside counts as the cancel button.
     */
    @Command
    public final void showMessageDialog(Invoke invoke) {
        MessageOptions args = (MessageOptions) invoke.a(MessageOptions.class);
        MessageDialogHandler handler = new MessageDialogHandler(invoke);
        // Dialogs can only be built and shown on the UI thread.
        activity.runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            if (args.getTitle() != null) {
                builder.setTitle(args.getTitle());
            }
            String okButtonLabel = args.getOkButtonLabel() != null ? args.getOkButtonLabel() : "Ok";
            builder.setMessage(args.getMessage())
                    .setPositiveButton(okButtonLabel, new ButtonClickListener(handler, okButtonLabel, 2))
                    .setOnCancelListener(new CancelClickListener(handler, args));
            if (args.getNoButtonLabel() != null) {
                builder.setNegativeButton(args.getNoButtonLabel(), new ButtonClickListener(handler, args, 0));
            }
            if (args.getCancelButtonLabel() != null) {
                builder.setNeutralButton(args.getCancelButtonLabel(), new ButtonClickListener(handler, args, 1));
            }
            builder.create().show();
        });
    }
}
