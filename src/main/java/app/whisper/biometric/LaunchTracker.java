/*
 * Keeps one pending clipboard clear, both in memory and in a private preferences file, and runs
 * its checks on the main looper. schedule stores the clear and times it. tryClear checks the
 * deadline, reads the clip label and compares it with the stored token. reset drops the clear from
 * memory, from the handler and from storage. The lifecycle listener calls tryClear on every
 * resume, and the handler's posts call it again for timers and retries.
 */
package app.whisper.biometric;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import clipboard.ClearClipboardTask;

/**
 * Decides when a timed clipboard clear is due, and whether the clipboard still holds what Whisper
 * put there, so a clear never wipes something the user copied since. The clipboard can only be
 * read while Whisper is in front, so a due clear that finds it unreadable waits for the next
 * resume.
 */
public final class LaunchTracker {
	/**
	 * Guards reading and replacing pending inside tryClear, including the restore from storage and
	 * the final reset.
	 */
	public static final Object lock = new Object();

	/**
	 * Bound to the main looper, so timers and retries run on the main thread. Every path removes
	 * all queued callbacks before it posts, so only one chain of checks is ever waiting.
	 */
	public static final Handler handler = new Handler(Looper.getMainLooper());

	// The clear being waited on, or null.
	public static ClearClipboardTask pending;

	public static boolean armed = false;

	/** Loads the pending clear from storage; a clear scheduled by an earlier process life survives. */
	public static ClearClipboardTask restore(Context context) {
		SharedPreferences prefs =
			context.getSharedPreferences("whisper_clipboard", Context.MODE_PRIVATE);

		String token = prefs.getString("token", null);
		if (token == null) return null;

		// A missing deadline reads as 0, which makes a restored clear due at once.
		pending = new ClearClipboardTask(prefs.getLong("deadline", 0), token);

		return pending;
	}

	public static void schedule(Context context, ClearClipboardTask clear) {
		pending = clear;

		// Persisted before anything waits, so a process that dies a moment from now still
		// carries the due date.
		context
			.getSharedPreferences("whisper_clipboard", Context.MODE_PRIVATE)
			.edit()
			.putString("token", clear.token)
			.putLong("deadline", clear.deadline)
			.apply();

		// A re-schedule replaces the earlier clear rather than adding to it.
		handler.removeCallbacksAndMessages(null);
		// The delay is the time left until the deadline: a deadline 30000 ms ahead posts the check
		// 30000 ms from now.
		handler.postDelayed(() -> tryClear(0, context, "timer"), clear.deadline - System.currentTimeMillis());
	}

	/** Drops the pending clear. */
	public static void reset(Context context) {
		pending = null;

		// Removes every posted timer and retry, so nothing runs for the dropped clear.
		handler.removeCallbacksAndMessages(null);

		context
			.getSharedPreferences("whisper_clipboard", Context.MODE_PRIVATE)
			.edit()
			.clear()
			.apply();
	}

	/**
	 * Clears the clipboard if it still holds the Whisper clip, retrying every half second, up to 20
	 * times, while it cannot be read yet; after that the clear waits for the next foreground.
	 */
	public static void tryClear(int retry, Context context, String reason) {
		ClearClipboardTask due;
		synchronized (lock) {
			// Memory comes first. After a process restart pending is null, so the stored clear is
			// loaded instead.
			due = pending;
			if (due == null) due = restore(context);
		}
		if (due == null) return;

		// Cancels any other queued timer or retry, so only the path started here stays alive.
		handler.removeCallbacksAndMessages(null);

		long wait = due.deadline - System.currentTimeMillis();
		// Not due yet, for example on a resume 10000 ms before the deadline: the check is
		// re-posted for those 10000 ms and the clipboard is not touched.
		if (wait > 0) {
			handler.postDelayed(() -> tryClear(0, context, "timer"), wait);
			return;
		}

		Object service = context.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipboardManager clipboard = service instanceof ClipboardManager ? (ClipboardManager) service : null;
		// Without a clipboard service nothing is cleared, and the clear stays pending for a later
		// call.
		if (clipboard == null) return;

		// The Whisper clip carries the token as its label; null means the clipboard is unreadable.
		String foundLabel = null;
		// Any failure while reading leaves foundLabel null, which is handled the same as an
		// unreadable clipboard.
		try {
			ClipDescription clipDescription = clipboard.getPrimaryClipDescription();
			if (clipDescription != null) {
				CharSequence label = clipDescription.getLabel();
				// A clip without a label still counts as readable, so it goes to the token
				// comparison instead of the retries.
				foundLabel = label == null ? "" : label.toString();
			}
		} catch (Exception ignored) {}

		if (foundLabel == null) {
			// Each retry keeps the original reason. Retries 1 through 20 are spaced 500 ms apart,
			// about ten seconds in all. After that the clear stays pending until a resume or timer
			// calls this again.
			if (retry < 20) handler.postDelayed(() -> tryClear(retry + 1, context, reason), 500);
			else
				Log.i(
					"WhisperClipboard",
					"clear is due but the clipboard is unreadable, waits for Whisper to be in front"
				);
			return;
		}

		// Only a label equal to the token shows the clip is still Whisper's. Any other clip is
		// left in place, but the clear still counts as done.
		if (foundLabel.equals(due.token)) {
			clearClip(clipboard);
			Log.i("WhisperClipboard", "cleared by " + reason);
		} else Log.i("WhisperClipboard", "left alone, the clipboard holds another clip");

		synchronized (lock) {
			// Reset only if no newer clear was scheduled while this one ran, so that newer clear
			// is not lost.
			if (pending == due) reset(context);
		}
	}

	public static void clearClip(ClipboardManager clipboard) {
		try {
			// From API 28 the clip is removed outright; older releases overwrite it with an empty
			// plain-text clip. A failure is logged by type only, so no clip content reaches the
			// log.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				clipboard.clearPrimaryClip();
			} else clipboard.setPrimaryClip(ClipData.newPlainText("", ""));
		} catch (Exception failed) {
			Log.w("WhisperClipboard", "clear failed: " + failed.getClass().getSimpleName());
		}
	}
}
