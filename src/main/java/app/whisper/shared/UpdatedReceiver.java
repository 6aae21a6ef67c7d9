/*
 * Reopens the app when Android reports that this package was replaced, by starting the package's
 * launch intent. Any other action, or a package without a launch intent, returns quietly.
 */
package app.whisper.shared;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Reopens the app after it was replaced by an update.
 */
public final class UpdatedReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            return;
        }

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null) {
            return;
        }

        // A broadcast carries no task.
        try {
            // A failed start is only logged under the installer's tag, so the broadcast still ends
            // normally.
            context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception failure) {
            Log.w(InstallerPlugin.TAG, "the app was not reopened after the update", failure);
        }
    }
}
