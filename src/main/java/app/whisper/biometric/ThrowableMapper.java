package app.whisper.biometric;

public final class ThrowableMapper extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    public final int mode;
    /**
     * Arity 1 matches the one-argument b; the mode value, not the field name, picks the mapping.
     */
    public static final ThrowableMapper causeMapper = new ThrowableMapper(1, 0);
    public static final ThrowableMapper messageMapper = new ThrowableMapper(1, 1);

    public ThrowableMapper(int arity, int mode) {
        super(arity);
        this.mode = mode;
    }

    // Mode 0 maps a throwable to its cause; any other mode to its message or, lacking one, its class name.
    @Override
    public final Object invoke(Object p) {
        switch (this.mode) {
            case 0 -> {
                Throwable throwable = (Throwable) p;
                // Null when the throwable has no cause.
                return throwable.getCause();
            }
            default -> {
                Throwable throwable = (Throwable) p;
                String message = throwable.getMessage();
                return message == null ? throwable.getClass().getSimpleName() : message;
            }
        }
    }
}
