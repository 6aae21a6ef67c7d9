// Stand-in for the media3 key type (shrunk name s0.b0_2) that KeyedSlots holds.
package s0;

public final class b0_2 {
}
