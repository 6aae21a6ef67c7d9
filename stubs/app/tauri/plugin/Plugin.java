// Stand-in for Tauri's Android runtime (not served): the base of a plugin. The activity's
// PluginManager forwards resume and new intents, and routes activity results to @ActivityCallback
// methods.
package app.tauri.plugin;

import android.app.Activity;
import android.content.Intent;

public abstract class Plugin {
    PluginManager manager;

    /** Each plugin keeps the activity it was given. */
    public Plugin(Activity activity) {
    }

    /** Starts the intent; its result reaches this plugin's @ActivityCallback method of that name. */
    public void startActivityForResult(Invoke invoke, Intent intent, String callbackName) {
        manager.startActivityForResult(this, invoke, intent, callbackName);
    }

    public void onNewIntent(Intent intent) {}

    public void onResume() {}
}
