// Stand-in for media3's MediaItem.LocalConfiguration (shrunk name k0.A_2): a the uri, e the image duration.
package k0;

import android.net.Uri;

public final class A_2 {
    public final Uri a;
    public final long e = -9223372036854775807L;

    public A_2(Uri uri) {
        a = uri;
    }
}
