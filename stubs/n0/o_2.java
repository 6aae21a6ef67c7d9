// Stand-in for media3's ListenerSet (shrunk name n0.o_2): e the listeners, a(listener) adds one.
package n0;

import android.os.Looper;

import java.util.concurrent.CopyOnWriteArraySet;

public final class o_2 {
    public final B_2 a;
    public final m_2 d;
    public final CopyOnWriteArraySet e;
    public final Looper f;
    public final Thread g;
    public final boolean j;

    public o_2(CopyOnWriteArraySet listeners, Looper looper, Thread thread, B_2 clock, m_2 iterationFinished, boolean throwsOnWrongThread) {
        e = listeners;
        f = looper;
        g = thread;
        a = clock;
        d = iterationFinished;
        j = throwsOnWrongThread;
    }

    /**
     * Stores the bare listener, where media3 wraps it in a holder.
     */
    public void a(Object listener) {
        e.add(listener);
    }
}
