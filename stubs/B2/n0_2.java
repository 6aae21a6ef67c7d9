// Stand-in for Guava's empty ImmutableList (shrunk name B2.n0_2), as media3 uses it.
package B2;

public final class n0_2 {
    public static final n0_2 p = new n0_2();
}
