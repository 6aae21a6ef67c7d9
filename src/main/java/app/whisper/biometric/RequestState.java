/*
 * Write state: a queue of waiting writes and the one write in flight, null when there is none.
 */
package app.whisper.biometric;

import kotlin.collections.ArrayDeque;

public final class RequestState {
    public final ArrayDeque<PendingWrite> queue = new ArrayDeque<>();

    public PendingWrite pending;
}
