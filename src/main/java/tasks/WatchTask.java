/*
 * Hands one progress poll of a rendition job to VideoRendition.runWatchJob, passing the job and
 * the two objects the task was built with. The work of the poll itself happens there.
 */
package tasks;

import app.whisper.biometric.RenditionJob;
import app.whisper.shared.VideoRendition;

import j1.k0_2;
import j1.y0_2;

/** The rendition's progress poll, posted every 200 ms while the job runs. */
public final class WatchTask implements Runnable {
    public final RenditionJob job;
    public final y0_2 transformer;
    public final k0_2 holder;
    public final int kind;

    public WatchTask(RenditionJob job, y0_2 transformer, k0_2 holder, int kind) {
        this.job = job;
        this.transformer = transformer;
        this.holder = holder;
        this.kind = kind;
    }

    @Override
    public final void run() {
        VideoRendition.runWatchJob(job, transformer, holder);
    }
}
