// Stand-in for media3's MediaCodecInfo (shrunk name v0.a_2): a the codec name, f software only.
package v0;

public final class a_2 {
    public final String a;
    public final boolean f;

    public a_2(String name, boolean softwareOnly) {
        a = name;
        f = softwareOnly;
    }
}
