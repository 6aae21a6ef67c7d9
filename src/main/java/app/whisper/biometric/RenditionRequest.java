package app.whisper.biometric;

import app.whisper.shared.VideoRendition;

import j1.X_2;
import j1.m_2;
import j1.y0_2;

// The work one rendition needs.
public final class RenditionRequest implements y0_2.Listener {
    /**
     * The fields are fixed at construction, but the job they point to keeps changing.
     */
    public final RenditionJob job;
    // Carries begin's flag: true when this try already runs with software decoders.
    public final boolean softwareDecoders;
    public final RenditionSpec spec;

    public RenditionRequest(RenditionJob job, RenditionSpec renditionSpec, boolean softwareDecoders) {
        this.job = job;
        this.softwareDecoders = softwareDecoders;
        this.spec = renditionSpec;
    }

    @Override
    public final void onCompleted(m_2 composition) {
        job.progress = 100;
        job.finished = true;
    }

    // A decoder failure on the first try runs the rendition again with software decoders.
    @Override
    public final void onError(m_2 composition, X_2 error) {
        if (!softwareDecoders && VideoRendition.RETRIED_WITH_SOFTWARE.contains(error.l)) {
            VideoRendition.INSTANCE.getHandler().post(new DispatchTask(job, spec, 1));
        } else {
            VideoRendition.INSTANCE.fail(job, error);
        }
    }
}
