/*
 * Drives the app's web chrome client under Robolectric in three areas: page alert, confirm and
 * prompt dialogs; web permission requests that are turned into Android permission requests; and
 * file chooser results that go back to the page callback. Both JsResult recording and the Request
 * stub append to shared lists, so each test ends by comparing one ordered list of outcome labels.
 * System answers are fed in the way Android delivers them, through the activity's result dispatch.
 */
package app.whisper.beta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient.FileChooserParams;
import android.widget.EditText;

import app.whisper.AppHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RustWebChromeClientTest {
    /**
     * Holds the dialog outcome labels and the grant or deny calls of Request, in order; JUnit
     * creates a new instance for each test, so the list starts empty every time.
     */
    private final List<String> outcomes = new ArrayList<>();
    private final List<JsResult> results = new ArrayList<>();

    /**
     * Records each result in the order its dialog opens, so outcomes can be read back in that same
     * order.
     */
    private <T extends JsResult> T result(T result) {
        results.add(result);
        return result;
    }

    @Test
    public void dialogButtonsAndBackPressAnswerAsTheListenersSay() {
        RustWebView view = AppHost.webView(AppHost.start());
        RustWebChromeClient chrome = (RustWebChromeClient) shadowOf(view).getWebChromeClient();
        // AlertDialog's button constants are nonzero, so 0 is free to mean "press back" in answer.
        int ok = AlertDialog.BUTTON_POSITIVE, cancel = AlertDialog.BUTTON_NEGATIVE, back = 0;
        // An alert has only the OK button, so it is answered by OK and by back.
        for (int button : new int[] {ok, back}) {
            chrome.onJsAlert(view, "", "hi", result(new JsResult(r -> {})));
            answer(button, null);
        }
        for (int button : new int[] {ok, cancel, back}) {
            chrome.onJsConfirm(view, "", "sure?", result(new JsResult(r -> {})));
            answer(button, null);
        }
        for (int button : new int[] {ok, cancel, back}) {
            chrome.onJsPrompt(view, "", "name?", "x", result(new JsPromptResult(r -> {})));
            answer(button, " \t hello \n");
        }
        // Labels each result: "none" would mark a result that was neither confirmed nor cancelled,
        // which the expected list never contains.
        for (JsResult r : results) {
            // Robolectric's JsResult records a cancel instead of answering.
            outcomes.add(shadowOf(r).wasCancelled() ? "cancel" : !r.getResult() ? "none"
                    : r instanceof JsPromptResult ? "confirm:" + ((JsPromptResult) r).getStringResult() : "confirm");
        }
        // Alert: OK confirms, back cancels. Confirm: OK confirms, Cancel and back cancel. Prompt:
        // OK gives "confirm:hello", so the typed " \t hello \n" arrives trimmed, and Cancel and
        // back cancel.
        assertEquals(Arrays.asList("confirm", "cancel", "confirm", "cancel", "cancel",
                "confirm:hello", "cancel", "cancel"), outcomes);
    }

    /**
     * Types into the prompt's EditText first when text is given, then clicks the button or presses
     * back, and finally asserts that the dialog is gone.
     */
    private static void answer(int button, String typed) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (typed != null) ((EditText) shadowOf(dialog).getView()).setText(typed);
        if (button == 0) dialog.onBackPressed();
        else dialog.getButton(button).performClick();
        AppHost.idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void webPermissionIsGrantedOnlyWhenEveryAndroidPermissionIs() {
        MainActivity activity = AppHost.start();
        RustWebChromeClient chrome = (RustWebChromeClient) shadowOf(AppHost.webView(activity)).getWebChromeClient();
        // null: the request was interrupted and answered with no results.
        for (int[] answers : new int[][] {{0, -1}, null, {0, 0}}) {
            chrome.onPermissionRequest(new Request(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE));
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            // Audio and video capture must map to CAMERA and RECORD_AUDIO, in that order, on every
            // round.
            assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
                    Arrays.asList(asked.requestedPermissions));
            // As the system answers: through the activity's result dispatch.
            Intent data = answers == null ? null : new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", answers);
            // Uses the who string under which Activity delivers permission results, so the answer
            // takes the same path as a real system reply.
            shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode,
                    Activity.RESULT_OK, data);
        }
        // Nothing to ask Android for: granted at once.
        chrome.onPermissionRequest(new Request(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID));
        // One refusal denies, no results deny, both granted grants, and a request needing no
        // Android permission grants at once; a "partial" never appears.
        assertEquals(Arrays.asList("deny", "deny", "grant", "grant"), outcomes);
    }

    /**
     * Inner class, not static, so grant and deny can append to outcomes; a grant of exactly the
     * requested resources is labelled "grant", and any other set is labelled "partial".
     */
    private final class Request extends PermissionRequest {
        private final String[] resources;

        Request(String... resources) {
            this.resources = resources;
        }

        @Override public Uri getOrigin() { return Uri.parse("https://app.local"); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] granted) { outcomes.add(Arrays.equals(granted, resources) ? "grant" : "partial"); }
        @Override public void deny() { outcomes.add("deny"); }
    }

    @Test
    public void chosenFilesReachThePageCallback() {
        MainActivity activity = AppHost.start();
        RustWebView view = AppHost.webView(activity);
        RustWebChromeClient chrome = (RustWebChromeClient) shadowOf(view).getWebChromeClient();
        // The second URI goes through ClipData, the path a multi-select result takes, while the
        // first comes back as plain intent data.
        Uri a = Uri.parse("content://docs/a"), b = Uri.parse("content://docs/b");
        ClipData clip = ClipData.newRawUri("files", a);
        clip.addItem(new ClipData.Item(b));
        Intent several = new Intent();
        several.setClipData(clip);
        // Round one returns a single URI as data, round two returns two through ClipData, and
        // round three is cancelled with no intent.
        Intent[] results = {new Intent().setData(a), several, null};
        int[] codes = {Activity.RESULT_OK, Activity.RESULT_OK, Activity.RESULT_CANCELED};
        List<Uri[]> chosen = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Only the second round asks for multiple files, and the started intent must carry
            // EXTRA_ALLOW_MULTIPLE exactly then.
            chrome.onShowFileChooser(view, chosen::add, new Params(i == 1));
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(i == 1, started.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
            shadowOf(activity).callOnActivityResult(started.requestCode, codes[i], results[i]);
        }
        assertArrayEquals(new Uri[] {a}, chosen.get(0));
        assertArrayEquals(new Uri[] {a, b}, chosen.get(1));
        // A cancelled chooser must hand the page null rather than an empty array.
        assertNull(chosen.get(2));
    }

    /**
     * The smallest FileChooserParams the client needs: any type, no capture, and a GET_CONTENT
     * intent from createIntent.
     */
    private static final class Params extends FileChooserParams {
        private final boolean multiple;

        Params(boolean multiple) {
            this.multiple = multiple;
        }

        @Override public int getMode() { return multiple ? MODE_OPEN_MULTIPLE : MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[] {"*/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
    }
}
