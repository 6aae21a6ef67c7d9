// Stand-in for androidx.core.app.NotificationManagerCompat under the shrunk name its callers use.
package D;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public final class Y_2 {
    /** The platform notification manager. */
    public final NotificationManager b;

    public Y_2(Context context) {
        b = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Posts the notification under tag and id. */
    public void a(String tag, int id, Notification notification) {
        b.notify(tag, id, notification);
    }
}
