// Stand-in for androidx.core.app.NotificationCompat.DecoratedCustomViewStyle under the shrunk name its callers use.
package D;

public final class z_2 extends H_2 {
    public z_2() {
        super("androidx.core.app.NotificationCompat$DecoratedCustomViewStyle");
    }
}
