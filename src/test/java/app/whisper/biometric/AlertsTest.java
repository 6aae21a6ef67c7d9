/*
 * Drives the WhisperAndroid bridge's alert calls and reads the results back from the
 * NotificationManager. Alerts are sent as JSON holding an id made of a key and a slot, a kind and
 * optional fields; the tests show that the key becomes the notification tag and the slot becomes
 * the numeric id, with messages at 0 and call at 1. The tests cover channel and flag choices,
 * messaging style with its carried-over history, rejection of bad requests, cancelling by pairs or
 * in bulk, the group summary, and the notification permission state.
 */
package app.whisper.biometric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.service.notification.StatusBarNotification;

import app.whisper.AppHost;
import app.whisper.beta.MainActivity;

import java.util.Arrays;
import java.util.Objects;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    /**
     * Set up again before each test from a freshly started activity.
     */
    private MainActivity activity;
    private WhisperBridge bridge;
    private NotificationManager manager;

    @Before
    public void startApp() {
        activity = AppHost.start();
        bridge = (WhisperBridge) shadowOf(AppHost.webView(activity)).getJavascriptInterface("WhisperAndroid");
        manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Matches tag and id together; Objects.equals lets a null tag find an untagged notification.
     */
    private Notification shown(String tag, int id) {
        for (StatusBarNotification shown : manager.getActiveNotifications()) {
            if (Objects.equals(shown.getTag(), tag) && shown.getId() == id) return shown.getNotification();
        }
        return null;
    }

    private static String text(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /**
     * A plain dm alert with no sender, so it does not use messaging style.
     */
    private void plain(String key, String slot) {
        bridge.showAlert("{\"id\":{\"key\":\"" + key + "\",\"slot\":\"" + slot + "\"},\"kind\":\"dm\",\"title\":\"T\",\"body\":\"B\"}");
    }

    /**
     * Every call shares key group:g1 and slot messages, so each new message replaces the previous
     * alert and builds on its history.
     */
    private void message(String body) {
        bridge.showAlert("{\"id\":{\"key\":\"group:g1\",\"slot\":\"messages\"},\"kind\":\"group\",\"conversationTitle\":\"Team\","
                + "\"sender\":{\"id\":\"u1\",\"name\":\"Ann\"},\"body\":\"" + body + "\"}");
    }

    /**
     * Reads the "text" of each message bundle in the shown alert, oldest first.
     */
    private String history() {
        Parcelable[] messages = shown("group:g1", 0).extras.getParcelableArray(Notification.EXTRA_MESSAGES);
        String[] texts = new String[messages.length];
        for (int i = 0; i < texts.length; i++) texts[i] = String.valueOf(((Bundle) messages[i]).getCharSequence("text"));
        return Arrays.toString(texts);
    }

    @Test
    public void showAlertPostsOnTheKindsChannelWithRedactedPublicVersionAndTapIntent() {
        // quiet is set here, which is what brings FLAG_ONLY_ALERT_ONCE; the message alert below
        // omits it and has no such flag.
        bridge.showAlert("{\"id\":{\"key\":\"call:c1\",\"slot\":\"call\"},\"kind\":\"call\",\"quiet\":true,"
                + "\"title\":\"Ann calls\",\"body\":\"now\",\"redacted\":{\"title\":\"Call\",\"body\":\"hidden\"}}");

        // Posting a call alert also creates the dm channel, so the channels are set up together
        // rather than only the one in use.
        assertNotNull(manager.getNotificationChannel("dm_v1"));
        Notification alert = shown("call:c1", 1);
        assertEquals("call_v1", alert.getChannelId());
        assertEquals("call", alert.category);
        assertEquals("whisper", alert.getGroup());
        // Masked so that other flags the builder adds do not affect the check.
        assertEquals(Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE,
                alert.flags & (Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE));
        assertEquals("Ann calls", String.valueOf(alert.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("now", text(alert));
        assertEquals("Call", String.valueOf(alert.publicVersion.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("hidden", text(alert.publicVersion));
        Intent tap = shadowOf(alert.contentIntent).getSavedIntent();
        // The key is URL-encoded into the path of the tap link, so "call:c1" becomes "call%3Ac1".
        assertEquals("whisper://open/call%3Ac1", tap.getDataString());
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void showAlertWithSenderIsAMessagingStyle() {
        message("hi");

        Notification alert = shown("group:g1", 0);
        assertEquals("androidx.core.app.NotificationCompat$MessagingStyle",
                alert.extras.getString("androidx.core.app.extra.COMPAT_TEMPLATE"));
        assertEquals("msg", alert.category);
        assertEquals(0, alert.flags & Notification.FLAG_ONLY_ALERT_ONCE);
        assertEquals("Team", String.valueOf(alert.extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE)));
        Bundle only = (Bundle) alert.extras.getParcelableArray(Notification.EXTRA_MESSAGES)[0];
        assertEquals("hi", String.valueOf(only.getCharSequence("text")));
        assertEquals("Ann", String.valueOf(only.getCharSequence("sender")));
    }

    @Test
    public void historyCarriesOverKeepingTheLastSevenMessages() {
        message("m1");
        message("m2");
        message("m3");
        assertEquals("[m1, m2, m3]", history());

        // Trace: m4 to m7 grow the list to seven, m8 carries all seven and makes eight, and m9
        // carries only the last seven, m2 to m8, so m1 drops out.
        for (int i = 4; i <= 9; i++) message("m" + i);
        // Seven carried over from the shown alert plus the new one.
        assertEquals("[m2, m3, m4, m5, m6, m7, m8, m9]", history());
    }

    @Test
    public void badRequestsPostNothing() {
        // In order: text that is not JSON, a key with capitals and a space, an unknown slot and an
        // unknown kind.
        bridge.showAlert("not json");
        bridge.showAlert("{\"id\":{\"key\":\"Bad Key\",\"slot\":\"messages\"},\"kind\":\"dm\"}");
        bridge.showAlert("{\"id\":{\"key\":\"dm:a\",\"slot\":\"other\"},\"kind\":\"dm\"}");
        bridge.showAlert("{\"id\":{\"key\":\"dm:a\",\"slot\":\"messages\"},\"kind\":\"news\"}");

        assertEquals(0, manager.getActiveNotifications().length);
        // No channel either, so a request is rejected before any channel is created.
        assertNull(manager.getNotificationChannel("dm_v1"));
    }

    @Test
    public void clearAlertsCancelsListedPairsAndClearAllSparesTheConnection() {
        plain("dm:a", "messages");
        plain("dm:b", "messages");
        plain("dm:b", "call");
        // Notifications from outside the alert calls: a tagged connection one and an untagged one
        // sharing id 1 with the call slot.
        Notification connection = new Notification.Builder(activity, "connection_v1").build();
        manager.notify("whisper:connection", 5, connection);
        manager.notify(1, connection);

        // The pair with the unknown slot "nope" is skipped while the valid pair is still
        // cancelled.
        bridge.clearAlerts("[{\"key\":\"dm:a\",\"slot\":\"messages\"},{\"key\":\"dm:b\",\"slot\":\"nope\"}]");
        assertNull(shown("dm:a", 0));
        assertNotNull(shown("dm:b", 0));

        bridge.clearAllAlerts();
        // Three alerts and the summary are cancelled; only the tagged connection notification and
        // the untagged one remain.
        assertEquals(2, manager.getActiveNotifications().length);
        assertNotNull(shown("whisper:connection", 5));
        assertNotNull(shown(null, 1));
    }

    @Test
    public void summaryCountsConversationsAndGoesWithTheLast() {
        plain("dm:a", "messages");
        plain("dm:b", "messages");
        Notification summary = shown("whisper:summary", 0);
        assertEquals("2 conversations", text(summary));
        // Two conversations are summarised with a plural count under the whisper:summary tag at id
        // 0.
        assertTrue((summary.flags & Notification.FLAG_GROUP_SUMMARY) != 0);

        bridge.clearAllAlerts();
        assertEquals(0, manager.getActiveNotifications().length);
    }

    @Test
    public void oneConversationNeverCreatesASummaryButRefreshesOne() {
        plain("dm:a", "messages");
        assertNull(shown("whisper:summary", 0));

        // Once a second conversation adds a summary, clearing it updates that summary to the
        // singular "1 conversation" instead of removing it.
        plain("dm:b", "messages");
        bridge.clearAlerts("[{\"key\":\"dm:b\",\"slot\":\"messages\"}]");
        assertEquals("1 conversation", text(shown("whisper:summary", 0)));
    }

    @Test
    public void notificationStateReadsPermissionThenAskedFlag() {
        // Without the permission and without the "asked" preference the state is undetermined; the
        // preference alone turns it into denied, and a grant gives granted whatever the preference
        // says.
        assertEquals("undetermined", bridge.notificationPermission());

        activity.getSharedPreferences("whisper-notifier", Context.MODE_PRIVATE).edit().putBoolean("asked", true).commit();
        assertEquals("denied", bridge.notificationPermission());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        assertEquals("granted", bridge.notificationPermission());
    }
}
