package app.whisper.biometric;

import I2.g_2;

/**
 * A queue of work plus one separately held pending write.
 */
public final class RequestState {
    public final g_2 queue = new g_2();

    public PendingWrite pending;
}
