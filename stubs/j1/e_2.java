// Stand-in for media3's VideoEncoderSettings (shrunk name j1.e_2): a the bit rate.
package j1;

public final class e_2 {
    public final int a;

    public e_2(int bitRate) {
        a = bitRate;
    }
}
