// Stand-in for androidx.activity.result.ActivityResultRegistry, under the shrunk name MultiTaskRunnable uses (compile only).
package b;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class l_2 {
    /** Request code -> key. */
    public final Map a = new HashMap();
    /** Key -> callback entry (d.d_2). */
    public final Map e = new HashMap();
    /** Key -> parsed result waiting for a callback. */
    public final Map f = new HashMap();
    /** Key -> raw result waiting. */
    public final Bundle g = new Bundle();
    /** Keys launched and not yet answered. */
    public final ArrayList d_3 = new ArrayList();

    /** Dispatches a raw result. */
    public abstract boolean a(int requestCode, int resultCode, Intent data);
}
