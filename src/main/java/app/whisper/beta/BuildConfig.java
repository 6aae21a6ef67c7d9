package app.whisper.beta;

public final class BuildConfig {}
