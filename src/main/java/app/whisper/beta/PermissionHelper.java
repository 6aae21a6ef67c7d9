/*
 * Answers two permission questions for a Context: whether the app's package lists a given
 * permission among its requestedPermissions, and whether every permission in an array is currently
 * granted.
 */
package app.whisper.beta;

import androidx.core.content.ContextCompat;

import kotlin.collections.ArraysKt;

import Q.c_2;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PermissionHelper {

    public static boolean isPermissionRequested(Context context, String permission) {
        Intrinsics.checkNotNullParameter(context, "context");
        String[] requestedPermissions = null;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info;
            // On API 33 and up, the flags value comes from c_2.g(); below that, the int flag
            // GET_PERMISSIONS is passed.
            if (Build.VERSION.SDK_INT >= 33) {
                info = pm.getPackageInfo(context.getPackageName(), c_2.g());
            } else {
                info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            }
            if (info != null) {
                requestedPermissions = info.requestedPermissions;
            }
        } catch (Exception e) {
            // unreadable package info counts as no requested permissions
        }
        // An exception, a null package info or an empty requested list all give false.
        if (requestedPermissions == null || requestedPermissions.length == 0) return false;
        // contains compares with equals, so the match is exact and case-sensitive. For example,
        // "android.permission.CAMERA" does not match "CAMERA".
        List list = ArraysKt.asList(Arrays.copyOf(requestedPermissions, requestedPermissions.length));
        return new ArrayList<>(list).contains(permission);
    }

    /**
     * Returns false at the first permission that is not granted. An empty array returns true
     * because the loop never runs, and checkNotNull on the context only fires when at least one
     * permission is given.
     */
    public static boolean areAllGranted(Context context, String[] permissions) {
        for (String permission : permissions) {
            Intrinsics.checkNotNull(context);
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
