// Stand-in for androidx.core.app.NotificationCompat.Builder under the shrunk name its callers use.
package D;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public final class q_2 {
    private final Context context;
    private final String channelId;
    /** The notification the flags and icon are kept in until the build. */
    public final Notification s = new Notification();
    /** Title. */
    public CharSequence e;
    /** Text. */
    public CharSequence f;
    /** Content intent. */
    public PendingIntent g;
    /** Style. */
    public H_2 i;
    /** Group key. */
    public String j;
    /** Group summary. */
    public boolean k;
    /** Category. */
    public String l;
    /** Visibility. */
    public int n;
    /** Public version. */
    public Notification o;
    /** Silent. */
    public boolean t;

    public q_2(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
        s.when = System.currentTimeMillis();
    }

    /** Limits a text to 5120 characters. */
    public static CharSequence b(CharSequence text) {
        return text != null && text.length() > 5120 ? text.subSequence(0, 5120) : text;
    }

    /** Sets or clears a flag (16 auto-cancel, 8 only-alert-once). */
    public void c(int flag, boolean on) {
        if (on) s.flags |= flag;
        else s.flags &= ~flag;
    }

    /** Sets the style. */
    public void d(H_2 style) {
        if (i != style) {
            i = style;
            if (style != null && style.a != this) {
                style.a = this;
                d(style);
            }
        }
    }

    /** Builds the notification through the platform builder. */
    public Notification a() {
        Notification.Builder builder = new Notification.Builder(context, channelId)
                .setWhen(s.when)
                .setSmallIcon(s.icon)
                .setContentTitle(e)
                .setContentText(f)
                .setContentIntent(g)
                .setGroup(j)
                .setGroupSummary(k)
                .setCategory(l)
                .setVisibility(n)
                .setPublicVersion(o)
                .setAutoCancel((s.flags & Notification.FLAG_AUTO_CANCEL) != 0)
                .setOnlyAlertOnce((s.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0);
        if (t) {
            // A silent notification leaves the alerting to the other side of its group.
            builder.setGroupAlertBehavior(k ? Notification.GROUP_ALERT_CHILDREN : Notification.GROUP_ALERT_SUMMARY);
        }
        if (i != null) i.b(builder);
        return builder.build();
    }
}
