// Stand-in for media3's EditedMediaItem.Builder (shrunk name j1.B_2): a the media item.
package j1;

public final class B_2 {
    public k0.D_2 a;
    public long d;
    public int e;
    public J_2 f;
    public l0.v_2 g;
    public B2.n0_2 h;
}
