package app.whisper.shared;

import android.app.Activity;
import android.view.WindowManager;

import app.tauri.annotation.Command;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.Plugin;

/**
 * Turns the secure flag of the activity's window on or off.
 */
@TauriPlugin
public final class ScreenProtectionPlugin extends Plugin {

    /**
     * The activity whose window the flag is set on.
     */
    public final Activity activity;

    public ScreenProtectionPlugin(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    /**
     * The call resolves only after the flag has changed on the UI thread.
     */
    @Command
    public final void set(Invoke invoke) {
        ScreenProtectionSetArgs args = (ScreenProtectionSetArgs) invoke.d.g(ScreenProtectionSetArgs.class, invoke.c);
        // Window flags may only change on the UI thread.
        activity.runOnUiThread(() -> {
            if (args.getEnabled()) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            } else {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
            invoke.c();
        });
    }
}
