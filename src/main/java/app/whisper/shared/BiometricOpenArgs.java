/*
 * Holds two string arguments, title and cancel, for an invoked command; Tauri's @InvokeArg marks
 * the class to be filled from the call's arguments.
 */
package app.whisper.shared;

import kotlin.jvm.internal.Intrinsics;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class BiometricOpenArgs {
    public String cancel;
    public String title;

    /**
     * Each getter throws UninitializedPropertyAccessException until its field has been set, and
     * each setter rejects null.
     */
    public final String getCancel() {
        String cancel = this.cancel;
        if (cancel != null) {
            return cancel;
        }
        Intrinsics.throwUninitializedPropertyAccessException("cancel");
        throw null;
    }

    public final String getTitle() {
        String title = this.title;
        if (title != null) {
            return title;
        }
        Intrinsics.throwUninitializedPropertyAccessException("title");
        throw null;
    }

    public final void setCancel(String cancel) {
        Intrinsics.checkNotNullParameter(cancel, "<set-?>");
        this.cancel = cancel;
    }

    public final void setTitle(String title) {
        Intrinsics.checkNotNullParameter(title, "<set-?>");
        this.title = title;
    }
}
