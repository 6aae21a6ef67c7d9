// Stand-in for androidx.activity's edge-to-edge for API 29, under the shrunk name MainActivity uses.
package b;

import android.view.View;
import android.view.Window;

public class s_2 extends r_2 {
    @Override
    public void b(F_2 status, F_2 nav, Window window, View view, boolean statusDark, boolean navDark) {
        super.b(status, nav, window, view, statusDark, navDark);
        window.setStatusBarContrastEnforced(false);
        window.setNavigationBarContrastEnforced(false);
    }
}
