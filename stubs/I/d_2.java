// Stand-in for androidx.biometric's BiometricManager injector under the shrunk name its callers use.
package I;

import android.content.Context;

public final class d_2 {
    public final Context a;
    public final int b;

    public d_2(Context context, int flags) {
        this.a = context;
        this.b = flags;
    }
}
