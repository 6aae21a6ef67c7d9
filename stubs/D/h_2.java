// Stand-in for androidx.core's ContextCompat/ActivityCompat permission calls, under the shrunk name their callers use.
package D;

import android.app.Activity;
import android.content.Context;
import android.os.Process;

public final class h_2 {
    public static int a(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    public static void h(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    public static boolean i(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
