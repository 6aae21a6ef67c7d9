package app.whisper.biometric;

// The work one rendition needs.
public final class RenditionRequest {
    /**
     * The fields are fixed at construction, but the job they point to keeps changing.
     */
    public final RenditionJob job;
    public final boolean withAudio;
    public final RenditionSpec spec;

    public RenditionRequest(RenditionJob job, RenditionSpec renditionSpec, boolean withAudio) {
        this.job = job;
        this.withAudio = withAudio;
        this.spec = renditionSpec;
    }
}
