// Stand-in for a media3 default value (shrunk name l0.v_2) that the edited item builder holds.
package l0;

public final class v_2 {
    public static final v_2 a = new v_2();
}
