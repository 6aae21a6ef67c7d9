/*
 * When the window gains focus, calls LaunchTracker.tryClear with 0, the stored context and the
 * reason "focus"; losing focus does nothing.
 */
package app.whisper.biometric;

import android.content.Context;
import android.view.ViewTreeObserver;

public final class WindowFocusListener implements ViewTreeObserver.OnWindowFocusChangeListener {
    public final Context context;

    public WindowFocusListener(Context context) {
        this.context = context;
    }

    @Override // android.view.ViewTreeObserver.OnWindowFocusChangeListener
    public final void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            LaunchTracker.tryClear(0, this.context, "focus");
        }
    }
}
