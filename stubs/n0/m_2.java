// Stand-in for media3's ListenerSet.IterationFinishedEvent (shrunk name n0.m_2).
package n0;

public interface m_2 {
}
