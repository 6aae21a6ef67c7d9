// Stand-in for media3's Effects (shrunk name j1.J_2): audio processors and video effects.
package j1;

import java.util.Collections;
import java.util.List;

public final class J_2 {
    public static final J_2 c = new J_2(Collections.emptyList(), Collections.emptyList());
    public final List a;
    public final List b;

    public J_2(List audioProcessors, List videoEffects) {
        a = audioProcessors;
        b = videoEffects;
    }
}
