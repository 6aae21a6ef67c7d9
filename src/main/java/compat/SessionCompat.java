package compat;

import android.content.pm.PackageInstaller;

/** Session settings only API 31 and later know. */
public final class SessionCompat {
    /** Lets an update of this app go ahead without asking the user where Android allows it. */
    public static void configure(PackageInstaller.SessionParams params) {
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }
}
