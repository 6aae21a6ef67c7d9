package selectors;

import app.whisper.shared.VideoRendition;

import java.util.List;

import v0.b_2;
import v0.d_2;

/** Picks decoders as the platform lists them, keeping only the software ones. */
public final class SoftwareDecoderSelector implements b_2 {
    @Override
    public final List a(String mimeType, boolean secure, boolean tunneling) throws d_2 {
        return VideoRendition.filterSoftwareDecoders(mimeType, secure, tunneling);
    }
}
