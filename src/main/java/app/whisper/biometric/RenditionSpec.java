package app.whisper.biometric;

import android.content.Context;

// What one rendition is asked for: the source and output files and the output's video settings.
public final class RenditionSpec {
    public final Context context;
    public final String source;
    public final String output;
    public final int width;
    public final int height;
    public final int frameRate;
    public final int bitRate;

    public RenditionSpec(Context context, String source, String output, int width, int height, int frameRate, int bitRate) {
        this.context = context;
        this.source = source;
        this.output = output;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.bitRate = bitRate;
    }
}
