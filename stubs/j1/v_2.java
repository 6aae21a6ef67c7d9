// Stand-in for media3's encoder factory builder (shrunk name j1.v_2): n the frame settings, o the encoder settings.
package j1;

import android.content.Context;

public final class v_2 {
    public final Context a;
    public F0_2 n;
    public e_2 o;

    public v_2(Context context) {
        a = context;
    }

    public v_2(v_2 builder) {
        a = builder.a;
        n = builder.n;
        o = builder.o;
    }
}
