// Stand-in for media3's frame settings (shrunk name j1.F0_2), holding what it is given.
package j1;

public final class F0_2 {
    public final Object[] a;

    public F0_2(int frameRate, int b, int c, int d, float e, int f, int g, long h, int i, int j, int k) {
        a = new Object[] {frameRate, b, c, d, e, f, g, h, i, j, k};
    }
}
