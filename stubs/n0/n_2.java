// Stand-in for media3's ListenerSet.ListenerHolder, under the shrunk name MultiTaskRunnable uses (compile only).
package n0;

public final class n_2 {
    public interface Flags {
        void a(int flag);
    }

    public final Object a;
    public final Flags b;
    public boolean c;
    public boolean d;

    public n_2(Object listener, Flags flags) {
        this.a = listener;
        this.b = flags;
    }
}
