// Stand-in for media3's Clock (shrunk name n0.B_2): a the default clock.
package n0;

public final class B_2 {
    public static final B_2 a = new B_2();
}
