/*
 * Runs one of several unrelated deferred tasks, chosen by kind. Each task casts target and payload
 * to its own types, so an instance built with mismatched values fails with ClassCastException only
 * when it runs. Kind 0 evaluates a script in a RustWebView and routes the result to Rust.onEval
 * under request id index. Kinds 1 to 4 hand a result, a failure or an event to the target object.
 * Any other kind calls LaunchTracker.tryClear.
 */
package app.whisper.beta;

import kotlin.jvm.internal.Intrinsics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;

import b.l_2;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

import app.whisper.biometric.LaunchTracker;

public final class MultiTaskRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final int index;
    public final Object payload;

    public MultiTaskRunnable(int index, int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.index = index;
        this.payload = payload;
    }

    /**
     * Parameter order differs from the other constructor: target and payload come first and kind
     * comes last. Swapped int arguments still compile but select the wrong task.
     */
    public MultiTaskRunnable(Object target, String payload, int index, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.index = index;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.kind;
        int index = this.index;
        Object target = this.target;
        Object payload = this.payload;
        switch (kind) {
            case 0:
                RustWebView view = (RustWebView) target;
                String script = (String) payload;
                // Read only to make sure RustWebView is initialized
                int viewInit = RustWebView.classInit;
                view.evaluateJavascript(script, new EvalResultCallback(view, index));
                return;
            case 1:
                l_2 registry = (l_2) target;
                Object result = ((e.a_2) payload).a;
                // If index has no key, nothing happens. If the key has no callback, the key is
                // removed from g and the result is stored in f under it. If a callback exists, the
                // result reaches it only when the key was still in d_3, so a repeated run for the
                // same key calls back nothing.
                String key = (String) registry.a.get(index);
                if (key != null) {
                    d.d_2 callbackEntry = (d.d_2) registry.e.get(key);
                    d.b_2 callback = callbackEntry != null ? callbackEntry.a : null;
                    if (callback == null) {
                        registry.g.remove(key);
                        registry.f.put(key, result);
                    } else if (registry.d_3.remove(key)) {
                        callback.b(result);
                    }
                }
                return;
            case 2:
                l_2 registry2 = (l_2) target;
                IntentSender.SendIntentException sendIntentException = (IntentSender.SendIntentException) payload;
                // Reports the send failure through registry2.a with RESULT_CANCELED and an intent
                // that carries the exception as an extra.
                registry2.a(index, Activity.RESULT_CANCELED, new Intent().setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST").putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", sendIntentException));
                return;
            case 3:
                ((k1.a_2) target).b.j(index, payload);
                return;
            case 4:
                CopyOnWriteArraySet copyOnWriteArraySet = (CopyOnWriteArraySet) target;
                n0.l_2 dispatcher = (n0.l_2) payload;
                // Iterating a CopyOnWriteArraySet walks a snapshot, so changes made during the
                // loop do not disturb it. Subscriptions with d set are skipped.
                Iterator it = copyOnWriteArraySet.iterator();
                while (it.hasNext()) {
                    n0.n_2 subscription = (n0.n_2) it.next();
                    if (!subscription.d) {
                        // An index of -1 skips the call on b, but the subscription is still marked
                        // and the dispatcher is still notified.
                        if (index != -1) {
                            subscription.b.a(index);
                        }
                        subscription.c = true;
                        dispatcher.b(subscription.a);
                    }
                }
                return;
            default:
                Context context = (Context) target;
                String value = (String) payload;
                Intrinsics.checkNotNullParameter(context, "$context");
                // tryClear receives index plus one, so an index of 0 is passed as 1.
                LaunchTracker.tryClear(index + 1, context, value);
                return;
        }
    }
}
