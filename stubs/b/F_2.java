// Stand-in for androidx.activity.SystemBarStyle, under the shrunk name MainActivity uses.
package b;

import kotlin.jvm.functions.Function1;

public final class F_2 {
    public final int a;
    public final int b;
    public final Function1 c;

    public F_2(int lightScrim, int darkScrim, Function1 detectDarkMode) {
        this.a = lightScrim;
        this.b = darkScrim;
        this.c = detectDarkMode;
    }

    /** The bar colour for the mode. */
    public int d(boolean dark) {
        return dark ? b : a;
    }
}
