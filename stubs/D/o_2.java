// Stand-in for androidx.core.app.NotificationCompat.BigPictureStyle under the shrunk name its callers use.
package D;

public final class o_2 extends H_2 {
    public o_2() {
        super("androidx.core.app.NotificationCompat$BigPictureStyle");
    }
}
