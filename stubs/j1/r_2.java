// Stand-in for media3's DefaultDecoderFactory (shrunk name j1.r_2), built from its builder.
package j1;

public final class r_2 {
    public final Y1.y_2 a;

    public r_2(Y1.y_2 builder) {
        a = builder;
    }
}
