// Stand-in for androidx.core.app.NotificationManagerCompat's active-notifications helper under the
// shrunk name its callers use.
package D;

import android.app.NotificationManager;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class S_2 {
    /** The notifications this app has showing. */
    public static List<StatusBarNotification> a(NotificationManager manager) {
        return new ArrayList<>(Arrays.asList(manager.getActiveNotifications()));
    }
}
