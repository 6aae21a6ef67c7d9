// Stand-in for media3's Transformer.Builder (shrunk name j1.x0_2): a() builds the transformer.
package j1;

import android.content.Context;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArraySet;

import n0.o_2;

public final class x0_2 {
    public final Context a;
    public String b;
    public String c;
    public Y1.d_2 j;
    public v_2 m;
    public Looper o;
    public o_2 i_2;

    public x0_2(Context context) {
        a = context;
        o = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        i_2 = new o_2(new CopyOnWriteArraySet(), o, o.getThread(), n0.B_2.a, null, true);
    }

    public y0_2 a() {
        return new y0_2(this);
    }
}
