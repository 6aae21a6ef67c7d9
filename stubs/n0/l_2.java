// Stand-in for media3's ListenerSet.Event, under the shrunk name MultiTaskRunnable uses (compile only).
package n0;

public interface l_2 {
    void b(Object listener);
}
