package app.whisper.biometric;

import j1.y0_2;

// The progress of one rendition.
public final class RenditionJob {
    /**
     * Fields are volatile so other threads see the latest value. Compound updates such as
     * progress++ are still not atomic.
     */
    public volatile y0_2 encoder;
    public volatile int progress;
    public volatile String errorMessage;
    public volatile boolean finished;
}
