// Stand-in for androidx.core.content.ContextCompat (starting a foreground service) under the shrunk name its callers use.
package E;

import android.content.Context;
import android.content.Intent;

public final class d_2 {
    private d_2() {}

    /** Starts the service as a foreground service; it has to call startForeground soon after. */
    public static void b(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
