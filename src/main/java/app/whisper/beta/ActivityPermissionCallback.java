/*
 * Delivers a result to one of two callbacks held by a WryActivity, choosing the branch from kind,
 * which is fixed at construction. Kind 0 treats the result as a map of Boolean grants and reports
 * whether all of them were granted. Any other kind passes the result on unchanged as an a_2. When
 * the matching callback field on the activity is null, the result is dropped.
 */
package app.whisper.beta;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import d.a_2;
import d.b_2;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public final class ActivityPermissionCallback implements b_2 {
    public final int kind;
    public final WryActivity activity;

    public ActivityPermissionCallback(WryActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // d.b_2
    public final void b(Object result) {
        int kind = this.kind;
        WryActivity activity = this.activity;
        switch (kind) {
            case 0:
                // A kind-0 instance given anything but a Map throws ClassCastException at this
                // cast.
                Map map = (Map) result;
                // Read only to make sure WryActivity is initialized
                int loc = WryActivity.classInit;
                Intrinsics.checkNotNullParameter(map, "isGranted");
                Lambda callback = activity.permissionCallback;
                if (callback != null) {
                    Collection collection = map.values();
                    // Granted only if every requested permission was granted
                    boolean allGranted = true;
                    // An empty map counts as granted. Otherwise the loop stops at the first false:
                    // {true, false, true} reports false after reading two values. Each value must
                    // be a Boolean, or the cast in the loop throws.
                    if (collection != null && collection.isEmpty()) {
                        allGranted = true;
                    } else {
                        Iterator it = collection.iterator();
                        while (it.hasNext()) {
                            if (!((Boolean) it.next()).booleanValue()) {
                                allGranted = false;
                                break;
                            }
                        }
                    }
                    ((Function1) callback).invoke(allGranted);
                    return;
                }
                return;
            default:
                a_2 activityResult = (a_2) result;
                int loc2 = WryActivity.classInit;
                Intrinsics.checkNotNullParameter(activityResult, "result");
                Lambda resultCallback = activity.activityResultCallback;
                if (resultCallback != null) {
                    ((Function1) resultCallback).invoke(activityResult);
                    return;
                }
                return;
        }
    }
}
