/*
 * Runs one rendition step for a job and spec on whatever thread runs it. The kind value picks the
 * entry point into VideoRendition. RenditionRequest posts kind 1 when a first try fails on a
 * decoder error.
 */
package app.whisper.biometric;

import app.whisper.shared.VideoRendition;
import kotlin.jvm.internal.Intrinsics;

public final class DispatchTask implements Runnable {
   public final int kind;
   public final RenditionJob job;
   public final RenditionSpec spec;

   public DispatchTask(RenditionJob job, RenditionSpec spec, int kind) {
      this.kind = kind;
      this.job = job;
      this.spec = spec;
   }

   @Override
   public final void run() {
      // Kind 0 goes through runStartJob. Any other kind calls begin with true as the third
      // argument, which runs the rendition again with software decoders.
      switch(this.kind) {
      case 0:
         VideoRendition.runStartJob(this.job, this.spec);
         break;
      default:
         RenditionJob job = this.job;
         Intrinsics.checkNotNullParameter(job, "$job");
         RenditionSpec spec = this.spec;
         Intrinsics.checkNotNullParameter(spec, "$spec");
         VideoRendition.INSTANCE.begin(job, spec, true);
    }
   }
}
