/*
 * Answers a dialog's waiting call with {value: label}: the untyped invoke casts its argument to
 * String and hands it to the typed overload, which resolves the call.
 */
package app.tauri.dialog;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;

/** Answers the dialog's call with the label of the button that closed it. */
final class MessageDialogHandler extends Lambda implements Function1 {
    final Invoke invoke;

    MessageDialogHandler(Invoke invoke) {
        // The Kotlin lambda arity: one argument.
        super(1);
        this.invoke = invoke;
    }

    @Override
    public final Object invoke(Object label) {
        invoke((String) label);
        return Unit.INSTANCE;
    }

    public final void invoke(String label) {
        JSObject result = new JSObject();
        result.put("value", label);
        invoke.resolve(result);
    }
}
