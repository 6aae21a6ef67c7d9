// Stand-in for media3's EditedMediaItemSequence.Builder (shrunk name A2.f_2): m collects the items.
package A2;

import B2.N_2;
import B2.U_2;

public final class f_2 {
    public final U_2 a;
    public final Object m = new N_2();

    public f_2(U_2 trackTypes) {
        a = trackTypes;
    }
}
