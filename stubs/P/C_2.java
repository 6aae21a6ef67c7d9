// Stand-in for androidx.core.view.ViewCompat, under the shrunk name MainActivity uses.
package P;

import android.view.View;

public final class C_2 {
    /** Sets the view's insets listener. */
    public static void u(View view, View.OnApplyWindowInsetsListener listener) {
        view.setOnApplyWindowInsetsListener(listener);
    }
}
