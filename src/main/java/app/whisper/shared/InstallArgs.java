package app.whisper.shared;

import app.tauri.annotation.InvokeArg;

/** The args for one install call. */
@InvokeArg
public final class InstallArgs {
    /** Path of the APK to install. */
    public String path;

    public final String getPath() {
        return path;
    }

    public final void setPath(String path) {
        this.path = path;
    }
}
