// Stand-in for androidx.core.app.NotificationManagerCompat's notifications-enabled helper under the
// shrunk name its callers use.
package D;

import android.app.NotificationManager;

public final class T_2 {
    /** Whether the user lets this app post notifications. */
    public static boolean a(NotificationManager manager) {
        return manager.areNotificationsEnabled();
    }
}
