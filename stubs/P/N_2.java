// Stand-in for androidx.core.view.ViewCompat's per-view property map, under the shrunk name MainActivity uses.
package P;

import java.util.WeakHashMap;

public final class N_2 {
    public static final WeakHashMap a = new WeakHashMap();
}
