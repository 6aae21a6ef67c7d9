package app.whisper.beta;

import android.content.Intent;

import app.tauri.plugin.PluginManager;

/**
 * Owns the Tauri plugins the native core loads, and forwards lifecycle events, new intents and
 * activity results to them. A result no plugin waits for goes on to WryActivity.
 */
public abstract class TauriActivity extends WryActivity {
    private final PluginManager pluginManager = new PluginManager(this);

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    protected void onResume() {
        super.onResume();
        pluginManager.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        pluginManager.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!pluginManager.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
