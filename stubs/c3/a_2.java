// Stand-in for Guava's Preconditions (shrunk name c3.a_2), as media3 uses it.
package c3;

public final class a_2 {
    public static void A(boolean state) {
        if (!state) throw new IllegalStateException();
    }

    public static void m(boolean argument) {
        if (!argument) throw new IllegalArgumentException();
    }

    public static void o(boolean argument, String template, Object value) {
        if (!argument) throw new IllegalArgumentException(String.format(template, value));
    }
}
