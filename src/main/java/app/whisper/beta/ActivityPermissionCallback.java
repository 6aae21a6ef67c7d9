package app.whisper.beta;

import Q2.l_2;

import R2.Intrinsics;
import R2.e_2;

import d.a_2;
import d.b_2;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Result callback for WryActivity. kind 0 receives a permission map and any other kind an activity
 * result. Each goes to the matching stored callback when one is set.
 */
public final class ActivityPermissionCallback implements b_2 {
    public final int kind;
    public final WryActivity activity;

    public ActivityPermissionCallback(WryActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // d.b_2
    public final void b(Object obj) {
        int kind = this.kind;
        WryActivity activity = this.activity;
        switch (kind) {
            case 0:
                Map map = (Map) obj;
                // Read only to make sure WryActivity is initialized
                int loc = WryActivity.classInit;
                Intrinsics.e("isGranted", map);
                e_2 lambda = activity.permissionCallback;
                // With no permission callback registered, the result is dropped.
                if (lambda != null) {
                    Collection collection = map.values();
                    // Granted only if every requested permission was granted
                    boolean value = true;
                    if (collection != null && collection.isEmpty()) {
                        value = true;
                    } else {
                        Iterator it = collection.iterator();
                        while (it.hasNext()) {
                            if (!((Boolean) it.next()).booleanValue()) {
                                value = false;
                                break;
                            }
                        }
                    }
                    ((l_2) lambda).b(value);
                    return;
                }
                return;
            default:
                a_2 activityResult = (a_2) obj;
                int loc2 = WryActivity.classInit;
                Intrinsics.e("result", activityResult);
                e_2 lambda2 = activity.activityResultCallback;
                // With no activity-result callback registered, the result is dropped.
                if (lambda2 != null) {
                    ((l_2) lambda2).b(activityResult);
                    return;
                }
                return;
        }
    }
}
