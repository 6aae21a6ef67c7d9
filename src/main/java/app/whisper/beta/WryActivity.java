package app.whisper.beta;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import kotlin.jvm.internal.Lambda;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The activity the native core drives: onCreate asks Rust to build the web view, which comes back
 * through setWebView. Permission requests and activity results started for the web view come back
 * through permissionCallback and activityResultCallback.
 */
public abstract class WryActivity extends Activity implements LifecycleOwner {
    public static int classInit;
    private static final int PERMISSION_REQUEST = 0x5701;
    private static final int RESULT_REQUEST = 0x5702;

    /** Receives whether every permission of the last request was granted. */
    public Lambda permissionCallback;
    /** Receives the result (a d.a_2) of the last activity started for a result. */
    public Lambda activityResultCallback;
    private final LifecycleRegistry lifecycle = new LifecycleRegistry(this);
    private String[] askedPermissions = new String[0];

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        Rust.create(this);
    }

    /** Called by the native core with the web view it built. */
    public void setWebView(RustWebView webView) {
        setContentView(webView);
        onWebViewCreate(webView);
    }

    public void onWebViewCreate(RustWebView webView) {}

    /** Asks for the permissions; callback receives true only when all were granted. */
    public void requestPermissionsWithCallback(String[] permissions, Lambda callback) {
        permissionCallback = callback;
        askedPermissions = permissions;
        requestPermissions(permissions, PERMISSION_REQUEST);
    }

    /** Starts the intent; callback receives its result. */
    public void startActivityWithCallback(Intent intent, Lambda callback) {
        activityResultCallback = callback;
        startActivityForResult(intent, RESULT_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSION_REQUEST) return;
        // An interrupted request answers with no results: then nothing asked for was granted.
        Map<String, Boolean> granted = new LinkedHashMap<>();
        for (int i = 0; i < askedPermissions.length; i++) {
            granted.put(askedPermissions[i], i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED);
        }
        new ActivityPermissionCallback(this, 0).b(granted);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESULT_REQUEST) {
            new ActivityPermissionCallback(this, 1).b(new d.a_2(resultCode, data));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    @Override
    protected void onPause() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        super.onDestroy();
    }
}
