package app.whisper.biometric;

import app.tauri.plugin.Invoke;
import kotlin.jvm.internal.Intrinsics;

/**
 * One write waiting to be sent: target address, port, the bytes, and the Invoke that receives the
 * result.
 */
public final class PendingWrite {
    public final String address;
    public final int port;
    public final byte[] data;
    public final Invoke invoke;

    public PendingWrite(String str, int i, byte[] bArr, Invoke invoke) {
        Intrinsics.checkNotNullParameter(str, "address");
        this.address = str;
        this.port = i;
        this.data = bArr;
        this.invoke = invoke;
    }
}
