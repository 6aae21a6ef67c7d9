/*
 * Lets JavaScript in a WebView post, replace and clear status-bar alerts, copy text to the
 * clipboard with an optional timed clear, move files between app cache folders and content URIs,
 * query and request permissions, and adjust keep-alive and screen-privacy state. Each call works
 * through the activity and WebView given at construction. File copies run on new threads, and UI
 * work is posted with runOnUiThread because JavaScript interface methods are not called on the UI
 * thread. Clipboard timing is shared with LaunchTracker under its lock, and each alert method ends
 * by calling NotificationHelper.updateSummary.
 */
package app.whisper.biometric;

import D.S_2;
import D.Y_2;
import D.a0_2;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.graphics.Insets;

import app.whisper.beta.MainActivity;
import app.whisper.shared.WhisperActivitySupport;
import app.whisper.shared.WhisperKeepAlive;

import clipboard.ClearClipboardTask;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ui.SensitiveScreenRunnable;

/**
 * One instance is bound to one activity and its WebView; every exposed method reads these two
 * fields and keeps no other state of its own.
 */
public final class WhisperBridge {
    public final MainActivity activity;
    public final WebView webView;

    public WhisperBridge(MainActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * Expects a JSON array of objects, each with a "key" and a "slot". An entry is skipped without
     * a log when it is not an object, when its key fails uriPattern, or when its slot is neither
     * "messages" (id 0) nor "call" (id 1). For example, [{"key":"k","slot":"call"}] cancels the
     * alert tagged "k" with id 1 if "k" matches the pattern.
     */
    @JavascriptInterface
    public final void clearAlerts(String alertsJson) {
        Context applicationContext = this.activity.getApplicationContext();
        JSONArray jSONArray;
        try {
            // A body that does not parse as an array is logged and dropped before any notifier is
            // made, and the summary is then not refreshed.
            jSONArray = new JSONArray(alertsJson);
        } catch (Exception unused) {
            Log.w("WhisperNotifier", "an alert clear arrived without a readable list");
            return;
        }
        Y_2 alertNotifier = new Y_2(applicationContext);
        int length = jSONArray.length();
        for (int i = 0; i < length; i++) {
            JSONObject optJSONObject = jSONArray.optJSONObject(i);
            if (optJSONObject != null) {
                String optString = optJSONObject.optString("key");
                // The key becomes the notification tag, so only keys matching uriPattern are used.
                String key = optString != null && NotificationHelper.uriPattern.matches(optString) ? optString : null;
                if (key != null) {
                    String slot = optJSONObject.optString("slot");
                    // This is the same slot-to-id mapping that showAlert uses, so a clear only
                    // reaches an alert given the same key and slot it was shown with.
                    Integer alertId = Objects.equals(slot, "messages") ? Integer.valueOf(0) : Objects.equals(slot, "call") ? Integer.valueOf(1) : null;
                    if (alertId != null) {
                        alertNotifier.b.cancel(key, alertId.intValue());
                    }
                }
            }
        }
        // The summary is refreshed even when no entry was cancelled.
        NotificationHelper.updateSummary(applicationContext);
    }

    /**
     * Cancels every alert the notifier lists, whatever its tag, while keeping the connection
     * notification described below.
     */
    @JavascriptInterface
    public final void clearAllAlerts() {
        Context applicationContext = this.activity.getApplicationContext();
        Y_2 alertNotifier = new Y_2(applicationContext);
        // Each StatusBarNotification is cancelled by its own tag and id, so alerts from any key
        // and slot are removed.
        for (StatusBarNotification statusBarNotification : S_2.a(alertNotifier.b)) {
            // The ongoing connection notification (tagged, or untagged with id 1) stays.
            if (!Objects.equals(statusBarNotification.getTag(), "whisper:connection") && (statusBarNotification.getTag() != null || statusBarNotification.getId() != 1)) {
                alertNotifier.b.cancel(statusBarNotification.getTag(), statusBarNotification.getId());
            }
        }
        NotificationHelper.updateSummary(applicationContext);
    }

    /**
     * Returns false when no clipboard service exists or when anything in the copy throws, and true
     * otherwise. The clear delay is clamped to the range 0 to 600000 ms: -5 becomes 0 and 900000
     * becomes 600000.
     */
    @JavascriptInterface
    public final boolean copy(String text, boolean sensitive, long clearDelayMs) {
        Context applicationContext = this.activity.getApplicationContext();
        Object systemService = applicationContext.getSystemService("clipboard");
        ClipboardManager clipboardManager;
        if (systemService instanceof ClipboardManager) {
            clipboardManager = (ClipboardManager) systemService;
        } else {
            clipboardManager = null;
        }
        if (clipboardManager == null) {
            return false;
        }
        if (clearDelayMs < 0) {
            clearDelayMs = 0;
        } else if (clearDelayMs > 600000) {
            clearDelayMs = 600000;
        }
        // A positive delay gives the clip a random UUID as its label. forgetVault later compares
        // the current clip's label with this token, so only this app's own clip is cleared. A zero
        // delay keeps the fixed label "Whisper" and schedules nothing.
        String uuid = clearDelayMs > 0 ? UUID.randomUUID().toString() : null;
        try {
            ClipData newPlainText = ClipData.newPlainText(uuid == null ? "Whisper" : uuid, text);
            // The IS_SENSITIVE extra on the clip description asks the system to hide the copied
            // text in clipboard previews; without it the text may be shown.
            if (sensitive) {
                ClipDescription description = newPlainText.getDescription();
                PersistableBundle persistableBundle = new PersistableBundle();
                persistableBundle.putBoolean("android.content.extra.IS_SENSITIVE", true);
                description.setExtras(persistableBundle);
            }
            clipboardManager.setPrimaryClip(newPlainText);
            // Scheduling and resetting happen under LaunchTracker.lock, the same lock forgetVault
            // holds while reading the pending task, so the two never see a half-updated tracker.
            synchronized (LaunchTracker.lock) {
                if (uuid == null) {
                    LaunchTracker.reset(applicationContext);
                } else {
                    // The deadline is an absolute wall-clock time: a copy at time T with a delay
                    // of 30000 gets the deadline T + 30000.
                    LaunchTracker.schedule(applicationContext, new ClearClipboardTask(System.currentTimeMillis() + clearDelayMs, uuid));
                }
            }
            // Only the flag and the delay are logged, never the copied text.
            Log.i("WhisperClipboard", "copied, sensitive=" + sensitive + ", clears in " + clearDelayMs + "ms");
            return true;
        } catch (Exception e) {
            Log.w("WhisperClipboard", "copy failed: ".concat(e.getClass().getSimpleName()));
            return false;
        }
    }

    /**
     * Returns at once; the copy runs on a new thread, and the WebView and callback name are handed
     * to the task.
     */
    @JavascriptInterface
    public final void copyFileToUri(String callbackName, String path, String uri) {
        new Thread(new FileCopyTask(this.activity, path, uri, this.webView, callbackName, 1)).start();
    }

    /**
     * Also returns at once. maxBytes reaches the task on its new thread exactly as given, with no
     * check here.
     */
    @JavascriptInterface
    public final void copyFromUri(String callbackName, String uri, long maxBytes) {
        new Thread(new FileSaveTask(this.activity, uri, maxBytes, this.webView, callbackName)).start();
    }

    /**
     * Returns "{}" for any URI whose scheme is not "content". Otherwise returns the name and type
     * from queryDocumentInfo, with a null type written as JSON null. A null name drops the "name"
     * key, because org.json's put removes a key when given null.
     */
    @JavascriptInterface
    public final String describeDocument(String uriString) throws JSONException {
        Uri uri = Uri.parse(uriString);
        if (!Objects.equals(uri.getScheme(), "content")) {
            return "{}";
        }
        ContentResolver contentResolver = this.activity.getContentResolver();
        kotlin.Pair queryDocumentInfo = WhisperActivitySupport.queryDocumentInfo(contentResolver, uri);
        String mime = (String) queryDocumentInfo.getSecond();
        return new JSONObject().put("name", (String) queryDocumentInfo.getFirst()).put("mime", mime == null ? JSONObject.NULL : mime).toString();
    }

    /**
     * The path is made canonical first, so ".." parts and symbolic links are resolved before the
     * check. The file is deleted only if its direct parent is the canonical whisper-export cache
     * folder. For example, whisper-export/a.zip is deleted, but whisper-export/sub/a.zip and
     * whisper-export/../x are ignored without an error.
     */
    @JavascriptInterface
    public final void discardExport(String path) throws IOException {
        MainActivity mainActivity = this.activity;
        File canonicalFile = new File(path).getCanonicalFile();
        File parentFile = canonicalFile.getParentFile();
        File file = new File(mainActivity.getCacheDir(), "whisper-export");
        file.mkdirs();
        if (!Objects.equals(parentFile, file.getCanonicalFile())) {
            canonicalFile = null;
        }
        if (canonicalFile != null) {
            canonicalFile.delete();
        }
    }

    /**
     * Accepts only a file exactly two levels below the canonical whisper-import folder, that is, a
     * file inside a folder of its own. For example, whisper-import/abc/photo.jpg passes, while
     * whisper-import/photo.jpg does not.
     */
    @JavascriptInterface
    public final void discardImport(String path) throws IOException {
        MainActivity mainActivity = this.activity;
        File canonicalFile = new File(path).getCanonicalFile();
        File parentFile = canonicalFile.getParentFile();
        if (parentFile != null) {
            parentFile = parentFile.getParentFile();
        }
        File file = new File(mainActivity.getCacheDir(), "whisper-import");
        file.mkdirs();
        if (!Objects.equals(parentFile, file.getCanonicalFile())) {
            canonicalFile = null;
        }
        if (canonicalFile != null) {
            // After the file, its folder is deleted too. File.delete fails on a folder that is not
            // empty, so the folder stays if other files remain in it.
            canonicalFile.delete();
            File folder = canonicalFile.getParentFile();
            if (folder != null) {
                folder.delete();
            }
        }
    }

    /**
     * Creates the export folder if it is missing. It returns the same folder that discardExport
     * accepts as a parent, so files placed directly in it can be discarded later.
     */
    @JavascriptInterface
    public final String exportDir() {
        MainActivity mainActivity = this.activity;
        File file = new File(mainActivity.getCacheDir(), "whisper-export");
        file.mkdirs();
        return file.getAbsolutePath();
    }

    /**
     * Finds the pending timed clear, taking it from LaunchTracker.pending or, when none is held,
     * from LaunchTracker.restore. The primary clip is cleared only when its label equals that
     * task's token. The tracker is then reset on every call.
     */
    @JavascriptInterface
    public final void forgetVault() {
        Context applicationContext = this.activity.getApplicationContext();
        ClearClipboardTask clearClipboardTask;
        synchronized (LaunchTracker.lock) {
            clearClipboardTask = LaunchTracker.pending;
            if (clearClipboardTask == null) {
                clearClipboardTask = LaunchTracker.restore(applicationContext);
            }
        }
        Object systemService = applicationContext.getSystemService("clipboard");
        String clipLabel = null;
        ClipboardManager clipboardManager;
        if (systemService instanceof ClipboardManager) {
            clipboardManager = (ClipboardManager) systemService;
        } else {
            clipboardManager = null;
        }
        if (clearClipboardTask != null && clipboardManager != null) {
            try {
                ClipDescription primaryClipDescription = clipboardManager.getPrimaryClipDescription();
                if (primaryClipDescription != null) {
                    CharSequence label = primaryClipDescription.getLabel();
                    // A clip with no label is treated as having the label "". When there is no
                    // primary clip description at all, clipLabel stays null.
                    if (label != null) {
                        clipLabel = label.toString();
                        if (clipLabel == null) {
                            clipLabel = "";
                        }
                    } else {
                        clipLabel = "";
                    }
                }
            } catch (Exception unused) {
                // An unreadable clipboard is left alone.
            }
            // Only a clip this app labelled with the pending token is cleared.
            if (Objects.equals(clipLabel, clearClipboardTask.token)) {
                LaunchTracker.clearClip(clipboardManager);
            }
        }
        // The reset runs whether or not a clip was cleared, and also when no task or clipboard was
        // found.
        synchronized (LaunchTracker.lock) {
            LaunchTracker.reset(applicationContext);
        }
    }

    /**
     * Returns the state string from WhisperActivitySupport unchanged. requestMicrophonePermission
     * compares that string with "undetermined".
     */
    @JavascriptInterface
    public final String microphonePermission() {
        return WhisperActivitySupport.microphonePermissionState(this.activity);
    }

    /**
     * Posted to the UI thread as PermissionOrExitTask with mode 2.
     */
    @JavascriptInterface
    public final void moveTaskToBack() {
        MainActivity mainActivity = this.activity;
        mainActivity.runOnUiThread(new PermissionOrExitTask(mainActivity, 2));
    }

    @JavascriptInterface
    public final String notificationPermission() {
        return NotificationHelper.notificationState(this.activity);
    }

    /**
     * When the state is already decided, the answer goes straight back through the
     * __whisperAndroidMicrophonePermission callback. Otherwise any handler still waiting in
     * secondaryStatus is answered with "undetermined" before it is replaced, so an earlier caller
     * still gets a reply. The request is then started on the UI thread.
     */
    @JavascriptInterface
    public final void requestMicrophonePermission(String callbackId) {
        MainActivity mainActivity = this.activity;
        WebView webView = this.webView;
        String microphonePermissionState = WhisperActivitySupport.microphonePermissionState(mainActivity);
        if (!microphonePermissionState.equals("undetermined")) {
            WhisperActivitySupport.runWebCallback(mainActivity, webView, "__whisperAndroidMicrophonePermission", callbackId, microphonePermissionState);
            return;
        }
        PermissionResultHandler permissionResultHandler = WhisperActivitySupport.secondaryStatus;
        if (permissionResultHandler != null) {
            permissionResultHandler.invoke("undetermined");
        }
        WhisperActivitySupport.secondaryStatus = new PermissionResultHandler(mainActivity, webView, callbackId, 0);
        mainActivity.runOnUiThread(new PermissionOrExitTask(mainActivity, 1));
    }

    /**
     * Follows the same steps as the microphone request, but uses primaryStatus, the
     * __whisperAndroidNotificationPermission callback and PermissionOrExitTask with mode 0.
     */
    @JavascriptInterface
    public final void requestNotificationPermission(String callbackId) {
        MainActivity mainActivity = this.activity;
        WebView webView = this.webView;
        String permissionState = NotificationHelper.notificationState(mainActivity);
        if (!permissionState.equals("undetermined")) {
            WhisperActivitySupport.runWebCallback(mainActivity, webView, "__whisperAndroidNotificationPermission", callbackId, permissionState);
            return;
        }
        PermissionResultHandler permissionResultHandler = WhisperActivitySupport.primaryStatus;
        if (permissionResultHandler != null) {
            permissionResultHandler.invoke("undetermined");
        }
        WhisperActivitySupport.primaryStatus = new PermissionResultHandler(mainActivity, webView, callbackId, 1);
        mainActivity.runOnUiThread(new PermissionOrExitTask(mainActivity, 0));
    }

    /**
     * Only the stateLock-guarded callLive flag differs between the two branches. updateKeepAlive
     * is then called outside the lock with the activity, so it reads the flag that was just
     * written.
     */
    @JavascriptInterface
    public final void setKeepAlive(boolean on) {
        if (on) {
            MainActivity mainActivity = this.activity;
            synchronized (WhisperKeepAlive.stateLock) {
                WhisperKeepAlive.callLive = true;
            }
            ServiceLauncher.updateKeepAlive(mainActivity);
            return;
        }
        MainActivity mainActivity2 = this.activity;
        synchronized (WhisperKeepAlive.stateLock) {
            WhisperKeepAlive.callLive = false;
        }
        ServiceLauncher.updateKeepAlive(mainActivity2);
    }

    /**
     * Posted to the UI thread, with both flags and the WebView handed to SensitiveScreenRunnable
     * with mode 2.
     */
    @JavascriptInterface
    public final void setSensitiveScreen(boolean hidePreview, boolean sensitiveContent) {
        MainActivity mainActivity = this.activity;
        mainActivity.runOnUiThread(new SensitiveScreenRunnable(mainActivity, this.webView, hidePreview, sensitiveContent, 2));
    }

    /**
     * Reads a JSON request with "id" {key, slot}, "kind", "redacted" {title, body}, "quiet", and
     * either a "sender" with "body" and "conversationTitle", or a plain "title" and "body". Checks
     * the key, slot and kind first. It then builds a redacted notification and a full
     * notification. A request with a sender gets a message thread merged from the alert currently
     * shown under the same key and slot. The result goes out with the key as tag and the slot as
     * id.
     */
    @JavascriptInterface
    public final void showAlert(String requestJson) {
        Context applicationContext = this.activity.getApplicationContext();
        JSONObject jSONObject;
        try {
            jSONObject = new JSONObject(requestJson);
        } catch (Exception unused) {
            Log.w("WhisperNotifier", "an alert arrived without a readable request");
            return;
        }
        JSONObject optJSONObject = jSONObject.optJSONObject("id");
        String optString = optJSONObject != null ? optJSONObject.optString("key") : null;
        String key = optString != null && NotificationHelper.uriPattern.matches(optString) ? optString : null;
        String optString2 = optJSONObject != null ? optJSONObject.optString("slot") : null;
        Integer alertId = Objects.equals(optString2, "messages") ? Integer.valueOf(0) : Objects.equals(optString2, "call") ? Integer.valueOf(1) : null;
        if (key == null || alertId == null) {
            Log.w("WhisperNotifier", "an alert arrived without a usable key and slot");
            return;
        }
        // optString returns "" for a missing kind, so the switch never sees null; a missing or
        // unknown kind is logged and dropped.
        String kind = jSONObject.optString("kind");
        String channelId;
        switch (kind) {
            case "call":
                channelId = "call_v1";
                break;
            case "dm":
                channelId = "dm_v1";
                break;
            case "group":
                channelId = "group_v1";
                break;
            case "mention":
                channelId = "mention_v1";
                break;
            case "request":
                channelId = "request_v1";
                break;
            default:
                channelId = null;
                break;
        }
        if (channelId == null) {
            Log.w("WhisperNotifier", "an alert of kind \"" + kind + "\" has no channel");
            return;
        }
        // Channel creation runs on every alert, before any builder uses channelId.
        NotificationHelper.createChannels(applicationContext);
        Y_2 alertNotifier = new Y_2(applicationContext);
        int notificationId = alertId.intValue();
        Intent launchIntentForPackage = applicationContext.getPackageManager().getLaunchIntentForPackage(applicationContext.getPackageName());
        PendingIntent pendingIntent = null;
        if (launchIntentForPackage != null) {
            ComponentName component = launchIntentForPackage.getComponent();
            if (component != null) {
                Intent openIntent = new Intent("android.intent.action.VIEW", Uri.parse("whisper://open/" + Uri.encode(key))).setComponent(component);
                byte[] bytes = key.getBytes(StandardCharsets.UTF_8);
                int length = bytes.length;
                // FNV-1a over the key, mixed with the slot, gives each alert its own request code.
                long hash = -3750763034362895579L;
                for (int i = 0; i < length; i++) {
                    // Java bytes are signed, so UTF-8 bytes of 0x80 and above are sign-extended
                    // before the XOR.
                    hash = (hash ^ bytes[i]) * 1099511628211L;
                }
                // The request code keeps the low 32 bits of the hash, and slot id 1 flips its lowest
                // bit for calls.
                pendingIntent = PendingIntent.getActivity(applicationContext, (int) (hash ^ notificationId), openIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            }
        }
        // The icon is looked up by name at runtime; getIdentifier returns 0 when no such drawable
        // exists.
        int identifier = applicationContext.getResources().getIdentifier("ic_notification", "drawable", applicationContext.getPackageName());
        // The first build holds only the redacted title and body. A missing or empty redacted
        // title falls back to the app label, and a missing body becomes "". The build is then
        // handed to the second builder.
        JSONObject optJSONObject2 = jSONObject.optJSONObject("redacted");
        D.q_2 notificationBuilder = new D.q_2(applicationContext, channelId);
        notificationBuilder.s.icon = identifier;
        String redactedTitle = optJSONObject2 != null ? optJSONObject2.optString("title") : null;
        CharSequence title;
        if (redactedTitle != null && redactedTitle.length() != 0) {
            title = redactedTitle;
        } else {
            title = applicationContext.getApplicationInfo().loadLabel(applicationContext.getPackageManager());
        }
        notificationBuilder.e = D.q_2.b(title);
        String redactedBody = optJSONObject2 != null ? optJSONObject2.optString("body") : null;
        notificationBuilder.f = D.q_2.b(redactedBody == null ? "" : redactedBody);
        notificationBuilder.g = pendingIntent;
        Notification build = notificationBuilder.a();
        D.q_2 notificationBuilder2 = new D.q_2(applicationContext, channelId);
        notificationBuilder2.s.icon = identifier;
        notificationBuilder2.l = !kind.equals("call") ? "msg" : "call";
        notificationBuilder2.n = 0;
        notificationBuilder2.o = build;
        notificationBuilder2.j = "whisper";
        notificationBuilder2.g = pendingIntent;
        notificationBuilder2.c(Notification.FLAG_AUTO_CANCEL, true);
        // optBoolean gives false for a missing "quiet", so FLAG_ONLY_ALERT_ONCE is set only on
        // request, while FLAG_AUTO_CANCEL is always set.
        notificationBuilder2.c(Notification.FLAG_ONLY_ALERT_ONCE, jSONObject.optBoolean("quiet"));
        JSONObject optJSONObject3 = jSONObject.optJSONObject("sender");
        if (optJSONObject3 != null) {
            String optString4;
            // A null or empty conversation title leaves optString4 null, and no title is applied
            // to the thread.
            if (jSONObject.isNull("conversationTitle") || (optString4 = jSONObject.optString("conversationTitle")).length() == 0) {
                optString4 = null;
            }
            String optString5 = optJSONObject3.optString("id");
            String optString6 = optJSONObject3.optString("name");
            String optString7 = jSONObject.optString("body");
            // Looks for the alert now shown under the same tag and id, which this post will
            // replace, so that its messages can be carried forward.
            Iterable<StatusBarNotification> list = S_2.a(new Y_2(applicationContext).b);
            Object obj = null;
            for (Object obj2 : list) {
                StatusBarNotification statusBarNotification = (StatusBarNotification) obj2;
                if (Objects.equals(statusBarNotification.getTag(), key) && statusBarNotification.getId() == notificationId) {
                    obj = obj2;
                    break;
                }
            }
            StatusBarNotification statusBarNotification2 = (StatusBarNotification) obj;
            D.H_2 notificationStyle = null;
            Notification notification = statusBarNotification2 != null ? statusBarNotification2.getNotification() : null;
            if (notification != null) {
                Bundle bundle = notification.extras;
                if (bundle != null) {
                    // The old style is recovered from the shown notification's extras in three
                    // tries: the compat template name, then keys that only certain styles write,
                    // then the platform template name. A ClassCastException while reading the
                    // extras drops the style. Only the class chosen for MessagingStyle, D.G_2, is
                    // used further on.
                    String string = bundle.getString("androidx.core.app.extra.COMPAT_TEMPLATE");
                    if (string != null) {
                        switch (string) {
                            case "androidx.core.app.NotificationCompat$BigTextStyle":
                                notificationStyle = new D.p_2(0);
                                break;
                            case "androidx.core.app.NotificationCompat$MessagingStyle":
                                notificationStyle = new D.G_2();
                                break;
                            case "androidx.core.app.NotificationCompat$CallStyle":
                                notificationStyle = new D.x_2();
                                break;
                            case "androidx.core.app.NotificationCompat$BigPictureStyle":
                                notificationStyle = new D.o_2();
                                break;
                            case "androidx.core.app.NotificationCompat$DecoratedCustomViewStyle":
                                notificationStyle = new D.z_2();
                                break;
                            case "androidx.core.app.NotificationCompat$InboxStyle":
                                notificationStyle = new D.p_2(1);
                                break;
                            default:
                                notificationStyle = null;
                                break;
                        }
                    }
                    if (notificationStyle == null) {
                        if (bundle.containsKey("android.selfDisplayName") || bundle.containsKey("android.messagingStyleUser")) {
                            notificationStyle = new D.G_2();
                        } else if (bundle.containsKey("android.picture") || bundle.containsKey("android.pictureIcon")) {
                            notificationStyle = new D.o_2();
                        } else if (bundle.containsKey("android.bigText")) {
                            notificationStyle = new D.p_2(0);
                        } else if (bundle.containsKey("android.textLines")) {
                            notificationStyle = new D.p_2(1);
                        } else if (bundle.containsKey("android.callType")) {
                            notificationStyle = new D.x_2();
                        } else {
                            String template = bundle.getString("android.template");
                            if (template == null) {
                                notificationStyle = null;
                            } else if (template.equals(Notification.BigPictureStyle.class.getName())) {
                                notificationStyle = new D.o_2();
                            } else if (template.equals(Notification.BigTextStyle.class.getName())) {
                                notificationStyle = new D.p_2(0);
                            } else if (template.equals(Notification.InboxStyle.class.getName())) {
                                notificationStyle = new D.p_2(1);
                            } else if (template.equals(Notification.MessagingStyle.class.getName())) {
                                notificationStyle = new D.G_2();
                            } else if (template.equals(Notification.DecoratedCustomViewStyle.class.getName())) {
                                notificationStyle = new D.z_2();
                            } else {
                                notificationStyle = null;
                            }
                        }
                    }
                    if (notificationStyle != null) {
                        try {
                            notificationStyle.d(bundle);
                        } catch (ClassCastException unused2) {
                            notificationStyle = null;
                        }
                    }
                }
            }
            D.G_2 messagingStyle = notificationStyle instanceof D.G_2 ? (D.G_2) notificationStyle : null;
            a0_2 person = messagingStyle != null ? messagingStyle.g : null;
            // If there is no earlier thread, or it has no person, a person named with the app
            // label is passed to the new style.
            if (person == null) {
                CharSequence loadLabel = applicationContext.getApplicationInfo().loadLabel(applicationContext.getPackageManager());
                a0_2 person2 = new a0_2();
                person2.a = loadLabel;
                person2.b = null;
                person2.c = null;
                person2.d = null;
                person2.e = false;
                person2.f = false;
                person = person2;
            }
            D.G_2 messagingStyle2 = new D.G_2(person);
            ArrayList arrayList = messagingStyle2.e;
            if (messagingStyle != null) {
                ArrayList arrayList2 = messagingStyle.e;
                if (arrayList2 != null) {
                    // Carry over the last seven messages of the shown alert; the history stays at 25 at most.
                    int size = arrayList2.size();
                    Iterable<Object> arrayList3;
                    // For example, an old thread of 10 messages gives indices 3 to 9. Adding the
                    // new message makes 8, well under the cap of 25.
                    if (7 >= size) {
                        arrayList3 = new ArrayList<Object>(arrayList2);
                    } else {
                        ArrayList<Object> lastMessages = new ArrayList<>(7);
                        for (int i = size - 7; i < size; i++) {
                            lastMessages.add(arrayList2.get(i));
                        }
                        arrayList3 = lastMessages;
                    }
                    for (D.F_2 styleMessage : (Iterable<D.F_2>) (Iterable) arrayList3) {
                        if (styleMessage != null) {
                            arrayList.add(styleMessage);
                            if (arrayList.size() > 25) {
                                arrayList.remove(0);
                            }
                        }
                    }
                }
            }
            a0_2 person3 = new a0_2();
            person3.a = optString6;
            person3.b = null;
            person3.c = null;
            person3.d = optString5;
            person3.e = false;
            person3.f = false;
            // The new message has the request's body, the current time, and a person built from
            // the sender's name and id.
            arrayList.add(new D.F_2(optString7, System.currentTimeMillis(), person3));
            if (arrayList.size() > 25) {
                arrayList.remove(0);
            }
            // The conversation title and Boolean.TRUE are stored only when a non-empty title was
            // given.
            if (optString4 != null) {
                messagingStyle2.h = optString4;
                messagingStyle2.i = Boolean.TRUE;
            }
            // The style and builder are linked in both directions only when they are not already
            // linked, and d is called once with the style.
            if (notificationBuilder2.i != messagingStyle2) {
                notificationBuilder2.i = messagingStyle2;
                if (messagingStyle2.a != notificationBuilder2) {
                    messagingStyle2.a = notificationBuilder2;
                    notificationBuilder2.d(messagingStyle2);
                }
            }
        } else {
            // Without a sender there is no thread, and the top-level title and body are shown as
            // they are.
            notificationBuilder2.e = D.q_2.b(jSONObject.optString("title"));
            notificationBuilder2.f = D.q_2.b(jSONObject.optString("body"));
        }
        Notification build2 = notificationBuilder2.a();
        // The key becomes the tag and the slot the id, which is the same pair clearAlerts cancels
        // by, so a new alert for that pair takes the place of the old one.
        alertNotifier.a(key, notificationId, build2);
        NotificationHelper.updateSummary(applicationContext);
    }

    /**
     * Returns "{}" until insets have been stored. Each edge is converted from pixels to
     * density-independent units by dividing by the display density. For example, a top of 96 px at
     * a density of 3.0 gives 32.
     */
    @JavascriptInterface
    public final String systemInsets() throws JSONException {
        Insets insets = WhisperActivitySupport.callbackRef;
        if (insets == null) {
            return "{}";
        }
        float f = this.activity.getResources().getDisplayMetrics().density;
        JSONObject jSONObject = new JSONObject();
        return jSONObject.put("top", WhisperActivitySupport.divideRounded(insets.top, f)).put("right", WhisperActivitySupport.divideRounded(insets.right, f)).put("bottom", WhisperActivitySupport.divideRounded(insets.bottom, f)).put("left", WhisperActivitySupport.divideRounded(insets.left, f)).toString();
    }
}
