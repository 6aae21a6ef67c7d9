/*
 * Holds the page's choice for the set command: true adds the window's secure flag, false clears
 * it.
 */
package app.whisper.shared;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class ScreenProtectionSetArgs {
    private boolean enabled;

    public final boolean getEnabled() {
        return this.enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
