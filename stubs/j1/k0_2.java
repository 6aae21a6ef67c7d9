// Stand-in for media3's ProgressHolder (shrunk name j1.k0_2): a the percent.
package j1;

public final class k0_2 {
    public int a;
}
