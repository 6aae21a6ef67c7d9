// Stand-in for media3's MediaItem (shrunk name k0.D_2): a(uri) builds one, b its local configuration.
package k0;

import android.net.Uri;

public final class D_2 {
    public final A_2 b;

    private D_2(A_2 localConfiguration) {
        b = localConfiguration;
    }

    public static D_2 a(Uri uri) {
        return new D_2(new A_2(uri));
    }
}
