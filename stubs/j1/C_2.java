// Stand-in for media3's EditedMediaItem (shrunk name j1.C_2), built from its builder.
package j1;

public final class C_2 {
    public final B_2 a;

    public C_2(B_2 builder) {
        a = builder;
    }
}
