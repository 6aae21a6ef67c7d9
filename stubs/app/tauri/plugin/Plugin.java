// Stand-in for Tauri's Android runtime (not served): the base of a plugin. The activity's
// PluginManager forwards lifecycle events and routes activity results to @ActivityCallback methods.
package app.tauri.plugin;

import android.app.Activity;
import android.content.Intent;

public abstract class Plugin {
    protected final Activity activity;
    PluginManager manager;

    public Plugin(Activity activity) {
        this.activity = activity;
    }

    /** Starts the intent; its result reaches this plugin's @ActivityCallback method of that name. */
    public void startActivityForResult(Invoke invoke, Intent intent, String callbackName) {
        manager.startActivityForResult(this, invoke, intent, callbackName);
    }

    public void onNewIntent(Intent intent) {}

    public void onResume() {}

    public void onPause() {}

    public void onDestroy() {}
}
