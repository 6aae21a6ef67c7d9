/*
 * Sets up the app's notification channels, reports the notification permission as one of three
 * strings, and rebuilds the group summary from the notifications currently showing. createChannels
 * must run before any notification names one of these channel ids. updateSummary reads the active
 * notifications on every call and keeps no state, so it can run after any post or cancel.
 */
package app.whisper.biometric;

import D.S_2;
import D.T_2;
import D.Y_2;
import androidx.core.content.ContextCompat;
import D.q_2;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import app.whisper.beta.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Notification channels, the notification permission state and the group summary. */
public abstract class NotificationHelper {

	/** Matches keys of the form `kind:id`. */
	public static final kotlin.text.Regex uriPattern = new kotlin.text.Regex("^[a-z-]+:[A-Za-z0-9:_-]{1,200}$");

	/** Create the channels once, before any notification can ride on one. */
	public static void createChannels(Context context) {
		NotificationManager manager =
			(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Incoming calls ring with the device's default ringtone.
		AudioAttributes audio =
			new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
				.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
				.build();
		List<NotificationChannel> channels = new ArrayList<>();

		NotificationChannel requests =
			new NotificationChannel("request_v1", "Message requests", NotificationManager.IMPORTANCE_DEFAULT);
		// Private visibility shows the request on the lock screen while hiding its content.
		requests.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		NotificationChannel call = new NotificationChannel("call_v1", "Calls", NotificationManager.IMPORTANCE_HIGH);
		// The ringtone attributes apply only to the call channel; every other channel keeps its
		// default sound.
		call.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), audio);
		NotificationChannel connection = new NotificationChannel(
			"connection_v1", "Connection", NotificationManager.IMPORTANCE_MIN);
		// The connection channel is the quietest one: minimum importance, no badge, and not shown
		// on the lock screen at all.
		connection.setShowBadge(false);
		connection.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

		NotificationChannel callLive = new NotificationChannel(
			"call_live_v1", "Call in progress", NotificationManager.IMPORTANCE_LOW);
		callLive.setShowBadge(false);
		// The ongoing-call notification shows in full on the lock screen, unlike the message
		// channels.
		callLive.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

		// Messages show on the lock screen with their content hidden.
		NotificationChannel dm = new NotificationChannel("dm_v1", "Direct messages", NotificationManager.IMPORTANCE_HIGH);
		dm.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		NotificationChannel mention =
			new NotificationChannel("mention_v1", "Mentions", NotificationManager.IMPORTANCE_HIGH);
		mention.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		NotificationChannel group =
			new NotificationChannel("group_v1", "Group messages", NotificationManager.IMPORTANCE_DEFAULT);
		group.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		channels.add(callLive);
		channels.add(dm);
		channels.add(mention);
		channels.add(group);
		channels.add(requests);
		channels.add(call);
		channels.add(connection);
		// Creating a channel whose id already exists keeps the settings the user changed, so
		// repeated calls leave those choices in place.
		for (NotificationChannel channel : channels) manager.createNotificationChannel(channel);
	}

	public static String notificationState(MainActivity activity) {
		// Before API 33 there is no runtime notification permission, so only "granted" or "denied"
		// can come back.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			return T_2.a(new Y_2(activity).b)
				? "granted"
				: "denied";
		}

		// A granted permission wins whether or not the prompt was ever shown.
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
			== PackageManager.PERMISSION_GRANTED) {
			return "granted";
		}

		// Whether the prompt was shown before tells a refusal from a first ask.
		SharedPreferences prefs =
			activity.getSharedPreferences("whisper-notifier", Context.MODE_PRIVATE);
		// The flag is only read here. With nothing stored, the default false gives "undetermined".
		if (prefs.getBoolean("asked", false)) return "denied";
		return "undetermined";
	}

	/**
	 * Keeps the group summary in step with the conversation notifications: removed once none are
	 * left, posted when at least two are up, and kept current while an existing summary has one
	 * left. Only the group's children count, not the summary or the connection notification.
	 */
	public static void updateSummary(Context context) {
		Y_2 notifier = new Y_2(context);
		NotificationManager manager = notifier.b;
		List<StatusBarNotification> active = S_2.a(manager);
		int children = 0;
		for (StatusBarNotification candidate : active) {
			Notification notification = candidate.getNotification();
			// getGroup can be null, which Objects.equals handles without a separate check.
			if (!Objects.equals(notification.getGroup(), "whisper")) continue;
			if (Objects.equals(candidate.getTag(), "whisper:summary")
				|| Objects.equals(candidate.getTag(), "whisper:connection")) continue;
			children += 1;
		}

		// With no children left, the summary is cancelled by the same tag and id it is posted
		// with.
		if (children == 0) {
			manager.cancel("whisper:summary", 0);
			return;
		}

		// With one child the summary is only refreshed if one is already showing, so a single
		// conversation never creates a summary by itself.
		if (children < 2) {
			boolean present = false;
			for (StatusBarNotification candidate : active) {
				if (Objects.equals(candidate.getTag(), "whisper:summary")) present = true;
			}
			if (!present) return;
		}

		q_2 builder = new q_2(context, "group_v1");
		// The icon is looked up by resource name at run time; getIdentifier returns 0 when no such
		// drawable exists.
		builder.s.icon =
			context
				.getResources()
				.getIdentifier("ic_notification", "drawable", context.getPackageName());
		builder.e = q_2.b(context.getApplicationInfo().loadLabel(context.getPackageManager()));
		// Singular for one child: 1 gives "1 conversation", 3 gives "3 conversations".
		builder.f = q_2.b(children == 1 ? "1 conversation" : children + " conversations");
		builder.j = "whisper";
		builder.k = true;
		builder.c(Notification.FLAG_ONLY_ALERT_ONCE, true);
		builder.t = true;
		Notification summary = builder.a();
		// Posting under the fixed tag and id 0 replaces any earlier summary instead of adding a
		// second one.
		notifier.a("whisper:summary", 0, summary);
	}
}
