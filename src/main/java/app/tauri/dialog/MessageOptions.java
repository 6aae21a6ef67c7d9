/*
 * Carries the arguments of showMessageDialog as plain fields with getters; the dialog treats a
 * null title or button label as absent.
 */
package app.tauri.dialog;

import app.tauri.annotation.InvokeArg;

/** The args of showMessageDialog. */
@InvokeArg
public final class MessageOptions {
    private String title;
    private String message;
    /**
     * When null the dialog shows "Ok"; a null no or cancel label leaves that button out.
     */
    private String okButtonLabel;
    private String noButtonLabel;
    private String cancelButtonLabel;

    public final String getTitle() {
        return title;
    }

    public final String getMessage() {
        return message;
    }

    public final String getOkButtonLabel() {
        return okButtonLabel;
    }

    public final String getNoButtonLabel() {
        return noButtonLabel;
    }

    public final String getCancelButtonLabel() {
        return cancelButtonLabel;
    }
}
