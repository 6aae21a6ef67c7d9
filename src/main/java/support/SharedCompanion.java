package support;

/** The companion of WhisperActivitySupport; callers only read it, which loads the shared state. */
public final class SharedCompanion {
}
