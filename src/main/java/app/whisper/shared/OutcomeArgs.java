/*
 * Holds the session id that the installer's outcome command looks up among open sessions.
 */
package app.whisper.shared;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class OutcomeArgs {
    private int session;

    public final int getSession() {
        return this.session;
    }

    public final void setSession(int session) {
        this.session = session;
    }
}
