// Stand-in for the media3 owner type (shrunk name k0.d0_2) that KeyedSlots holds.
package k0;

public final class d0_2 {
}
