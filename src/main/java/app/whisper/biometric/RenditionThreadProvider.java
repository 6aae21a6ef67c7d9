/*
 * Function0 with two shared instances. looperHandler (mode 0) builds a Handler bound to
 * VideoRendition's thread looper, so its posts run on that thread. workerThread (mode 1) creates
 * and starts a HandlerThread named "whisper-rendition".
 */
package app.whisper.biometric;

import android.os.Handler;
import android.os.HandlerThread;

import app.whisper.shared.VideoRendition;

public final class RenditionThreadProvider extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public final int mode;
    public static final RenditionThreadProvider looperHandler = new RenditionThreadProvider(0, 0);
    public static final RenditionThreadProvider workerThread = new RenditionThreadProvider(0, 1);

    public RenditionThreadProvider(int arity, int mode) {
        super(arity);
        this.mode = mode;
    }

    // Mode 0 gives a Handler on the rendition thread's looper; any other mode starts a new rendition thread.
    @Override
    public final Object invoke() {
        return switch (this.mode) {
            case 0 -> new Handler(VideoRendition.INSTANCE.getThread().getLooper());
            default -> {
                HandlerThread thread = new HandlerThread("whisper-rendition");
                // The thread is started before it is returned so its looper can exist for
                // handlers, and each call makes a new thread.
                thread.start();
                yield thread;
            }
        };
    }
}
