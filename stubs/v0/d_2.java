// Stand-in for media3's MediaCodecUtil.DecoderQueryException (shrunk name v0.d_2).
package v0;

public final class d_2 extends Exception {
}
