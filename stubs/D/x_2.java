// Stand-in for androidx.core.app.NotificationCompat.CallStyle under the shrunk name its callers use.
package D;

public final class x_2 extends H_2 {
    public x_2() {
        super("androidx.core.app.NotificationCompat$CallStyle");
    }
}
