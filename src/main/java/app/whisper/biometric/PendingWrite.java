/*
 * Describes one queued write: the peer address, a port number, the bytes to send and the Invoke to
 * answer. Only address is checked for null.
 */
package app.whisper.biometric;

import app.tauri.plugin.Invoke;
import kotlin.jvm.internal.Intrinsics;

public final class PendingWrite {
    public final String address;
    public final int port;
    public final byte[] data;
    public final Invoke invoke;

    public PendingWrite(String address, int port, byte[] data, Invoke invoke) {
        Intrinsics.checkNotNullParameter(address, "address");
        this.address = address;
        this.port = port;
        this.data = data;
        this.invoke = invoke;
    }
}
