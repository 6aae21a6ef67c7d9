// Stand-in for media3's DefaultDecoderFactory.Builder (shrunk name Y1.y_2): d the codec selector.
package Y1;

import android.content.Context;

public final class y_2 {
    public final Context a;
    public final int b;
    public v0.b_2 d;

    public y_2(Context context, int flags) {
        a = context;
        b = flags;
    }
}
