// Stand-in for androidx.core.app.NotificationCompat.BigTextStyle (0) and InboxStyle (1) under the
// shrunk name its callers use.
package D;

public final class p_2 extends H_2 {
    public p_2(int kind) {
        super(kind == 0 ? "androidx.core.app.NotificationCompat$BigTextStyle" : "androidx.core.app.NotificationCompat$InboxStyle");
    }
}
