// Stand-in for androidx.core's PackageManager compat helper, under the shrunk name PermissionHelper uses.
package Q;

import android.content.pm.PackageManager;

public final class c_2 {
    /** Package-info flags asking for the requested permissions. */
    public static PackageManager.PackageInfoFlags g() {
        return PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS);
    }
}
