// Stand-in for androidx.activity.result.ActivityResult under the shrunk name its callers use.
package d;

import android.content.Intent;

public final class a_2 {
    /** The result code. */
    public final int l;
    /** The data intent. */
    public final Intent m;

    public a_2(int resultCode, Intent data) {
        this.l = resultCode;
        this.m = data;
    }
}
