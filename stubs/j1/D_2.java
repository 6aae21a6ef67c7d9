// Stand-in for media3's EditedMediaItemSequence (shrunk name j1.D_2): a the edited items.
package j1;

import java.util.ArrayList;
import java.util.List;

public final class D_2 {
    public static final B2.U_2 e = new B2.U_2();
    public final List a;

    public D_2(A2.f_2 builder) {
        a = new ArrayList(((B2.N_2) builder.m).items);
    }
}
