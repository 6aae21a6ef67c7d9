// Stand-in for androidx.core.app.NotificationCompat.Style under the shrunk name its callers use.
package D;

import android.app.Notification;
import android.os.Bundle;

public abstract class H_2 {
    /** The extra naming the compat style a notification was built with. */
    static final String COMPAT_TEMPLATE = "androidx.core.app.extra.COMPAT_TEMPLATE";

    private final String template;
    /** The builder this style belongs to. */
    public q_2 a;

    H_2(String template) {
        this.template = template;
    }

    /** Restores the style from a shown notification's extras. */
    public void d(Bundle extras) {}

    /** Applies the style to the platform builder and names it in the extras. */
    void b(Notification.Builder builder) {
        Bundle extras = new Bundle();
        extras.putString(COMPAT_TEMPLATE, template);
        builder.addExtras(extras);
    }
}
