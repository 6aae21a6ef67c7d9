// Stand-in for media3's Presentation video effect (shrunk name r0.a0_2): the output frame size.
package r0;

public final class a0_2 {
    public final int a;
    public final int b;

    private a0_2(int width, int height) {
        a = width;
        b = height;
    }

    public static a0_2 f(int width, int height) {
        return new a0_2(width, height);
    }
}
