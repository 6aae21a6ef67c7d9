// Stand-in for media3's Util (shrunk name n0.F_2): x converts milliseconds to microseconds.
package n0;

public final class F_2 {
    public static long x(long ms) {
        return ms == -9223372036854775807L || ms == Long.MIN_VALUE ? ms : ms * 1000;
    }
}
