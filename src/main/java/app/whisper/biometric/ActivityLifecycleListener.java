/*
 * Registered as activity lifecycle callbacks, it acts only on resumes and passes each one to
 * LaunchTracker.tryClear. Every other lifecycle event is left empty.
 */
package app.whisper.biometric;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * Drives the clipboard clear off the activity lifecycle: a resume means Whisper is in front again,
 * which is when a due clear can read the clipboard.
 */
public final class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {
	/**
	 * Kept so a clear can reach the clipboard service and the stored state, whichever activity
	 * resumed.
	 */
	public final Context appContext;

	public ActivityLifecycleListener(Context appContext) {
		this.appContext = appContext;
	}

	@Override
	public void onActivityResumed(Activity activity) {
		// Starts at retry 0 with reason "resume", so a clear that used up its retries gets a full
		// new round each time any activity comes back.
		LaunchTracker.tryClear(0, appContext, "resume");
	}

	@Override
	public void onActivityPaused(Activity activity) {}

	@Override
	public void onActivityStarted(Activity activity) {}

	@Override
	public void onActivityStopped(Activity activity) {}

	@Override
	public void onActivityCreated(Activity activity, Bundle bundle) {}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

	@Override
	public void onActivityDestroyed(Activity activity) {}
}
