/*
 * Bridges the page's JavaScript dialogs, media permission requests and file chooser to native UI.
 * Alert, confirm and prompt each become an AlertDialog whose buttons and dismissal settle the
 * JsResult. Camera and microphone requests become Android permission requests through the
 * activity, and the chooser runs as an activity started for a result. Both of those answer later
 * through an Answer, which the activity calls with the outcome.
 */
package app.whisper.beta;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shows the page's alert, confirm and prompt as dialogs, and asks the activity for what the page
 * asks: Android permissions for camera and microphone, and a file from a chooser.
 */
public class RustWebChromeClient extends WebChromeClient {
    public static int classInit;
    private final WryActivity activity;

    public RustWebChromeClient(WryActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // Returning true tells WebView this client shows the dialog and settles result itself; the
        // cancel listener settles it when the dialog is dismissed by back or an outside touch.
        new AlertDialog.Builder(activity).setMessage(message)
                .setPositiveButton(android.R.string.ok, new JsResultClickListener(result, 0))
                .setOnCancelListener(new JsResultCancelListener(result, 0)).show();
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        new AlertDialog.Builder(activity).setMessage(message)
                .setPositiveButton(android.R.string.ok, new JsResultClickListener(result, 2))
                .setNegativeButton(android.R.string.cancel, new JsResultClickListener(result, 1))
                .setOnCancelListener(new JsResultCancelListener(result, 1)).show();
        return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        // The field starts with the page's default value; OK goes to a listener holding both the
        // field and the result, while cancel and dismissal go to the others.
        EditText input = new EditText(activity);
        input.setText(defaultValue);
        new AlertDialog.Builder(activity).setMessage(message).setView(input)
                .setPositiveButton(android.R.string.ok, new JsPromptConfirmListener(input, result))
                .setNegativeButton(android.R.string.cancel, new JsResultClickListener(result, 3))
                .setOnCancelListener(new JsResultCancelListener(result, 2)).show();
        return true;
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // Example: a request for camera and microphone yields CAMERA and RECORD_AUDIO; a request
        // for neither maps to no Android permission and is granted at once without asking.
        List<String> resources = Arrays.asList(request.getResources());
        List<String> permissions = new ArrayList<>();
        if (resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) permissions.add(Manifest.permission.CAMERA);
        if (resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) permissions.add(Manifest.permission.RECORD_AUDIO);
        if (permissions.isEmpty()) {
            request.grant(request.getResources());
            return;
        }
        // The request stays open until the activity calls Answer kind 0, which then grants every
        // requested resource or denies the whole request.
        activity.requestPermissionsWithCallback(permissions.toArray(new String[0]), new Answer(0, request));
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
        Intent intent = params.createIntent();
        // For MODE_OPEN_MULTIPLE the extra lets the picker return several items, which chosen
        // reads from the clip data.
        if (params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        activity.startActivityWithCallback(intent, new Answer(1, filePathCallback));
        // Returning true commits this client to call filePathCallback later, which Answer kind 1
        // does with the chosen files or null.
        return true;
    }

    /** kind 0 grants or denies a web permission request; kind 1 hands a chooser's result to the page. */
    static final class Answer extends Lambda implements Function1 {
        private final int kind;
        private final Object target;

        Answer(int kind, Object target) {
            super(1);
            this.kind = kind;
            this.target = target;
        }

        @Override
        public Object invoke(Object value) {
            // kind decides how target and value are cast: a PermissionRequest with a Boolean, or a
            // ValueCallback with the activity's result.
            if (kind == 0) {
                PermissionRequest request = (PermissionRequest) target;
                if ((Boolean) value) request.grant(request.getResources());
                else request.deny();
            } else {
                ((ValueCallback) target).onReceiveValue(chosen((d.a_2) value));
            }
            return Unit.INSTANCE;
        }

        /** The chosen files, or null when the chooser was cancelled. */
        private static Uri[] chosen(d.a_2 result) {
            Intent data = result.m;
            // A result other than RESULT_OK, such as a cancelled chooser, or one without an Intent
            // hands the page null.
            if (result.l != Activity.RESULT_OK || data == null) return null;
            ClipData clip = data.getClipData();
            // Multiple selection arrives as clip data: three picked files give an array of three
            // URIs in item order.
            if (clip != null) {
                Uri[] uris = new Uri[clip.getItemCount()];
                for (int i = 0; i < uris.length; i++) uris[i] = clip.getItemAt(i).getUri();
                return uris;
            }
            // A single pick arrives as the Intent's data; with neither, the page gets null.
            return data.getData() == null ? null : new Uri[] {data.getData()};
        }
    }
}
