// Stand-in for androidx.activity.EdgeToEdge's default scrims, under the shrunk name MainActivity uses.
package b;

import android.graphics.Color;

public final class p_2 {
    /** Light scrim. */
    public static final int a = Color.argb(0xe6, 0xff, 0xff, 0xff);
    /** Dark scrim. */
    public static final int b = Color.argb(0x80, 0x1b, 0x1b, 0x1b);
}
