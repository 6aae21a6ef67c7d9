// Stand-in for media3's DefaultAssetLoaderFactory (shrunk name Y1.d_2), holding what it is given.
package Y1;

import android.content.Context;

public final class d_2 {
    public final Context a;
    public final j1.r_2 b;
    public final n0.B_2 c;
    public final Object d;

    public d_2(Context context, j1.r_2 decoderFactory, n0.B_2 clock, Object mediaSourceFactory) {
        a = context;
        b = decoderFactory;
        c = clock;
        d = mediaSourceFactory;
    }
}
