/*
 * Runs the app's main activity on top of TauriActivity. onCreate styles the window and applies
 * screen protection before super.onCreate runs. Permission results are turned into a status string
 * and handed to a callback stored in WhisperActivitySupport for the matching request code. onStart
 * and onStop report foreground changes to ServiceLauncher, WhisperKeepAlive and
 * WhisperActivitySupport. onWebViewCreate clears old export files once per process, attaches
 * listeners and registers the WhisperAndroid JavaScript bridge.
 */
package app.whisper.beta;

import P.C_2;
import P.N_2;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;

import app.whisper.shared.WhisperActivitySupport;
import app.whisper.shared.WhisperKeepAlive;

import b.E_2;
import b.F_2;
import b.p_2;
import b.q_2;
import b.r_2;
import b.s_2;
import b.t_2;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.WeakHashMap;

import app.whisper.biometric.ActivityLifecycleListener;
import app.whisper.biometric.LaunchTracker;
import app.whisper.biometric.PermissionResultHandler;
import app.whisper.biometric.PermissionResultHandler2;
import app.whisper.biometric.ResumeRunnable;
import app.whisper.biometric.ServiceLauncher;
import app.whisper.biometric.StopTask;
import app.whisper.biometric.WhisperBridge;
import app.whisper.biometric.WindowFocusListener;

import support.SharedCompanion;

import ui.ViewCallback;

import java.nio.file.Files;

public final class MainActivity extends TauriActivity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        int defaultLightScrim = p_2.a;
        Function1 darkModeDetector = E_2.m;
        // Both style objects share darkModeDetector; the status bar style gets 0 and 0, while the
        // navigation bar style gets the two values read from p_2.
        F_2 statusBarStyle = new F_2(0, 0, darkModeDetector);
        int lightScrim = p_2.a;
        int darkScrim = p_2.b;
        F_2 navigationBarStyle = new F_2(lightScrim, darkScrim, darkModeDetector);
        View decorView = getWindow().getDecorView();
        Intrinsics.checkNotNullExpressionValue(decorView, "window.decorView");
        Resources statusBarResources = decorView.getResources();
        Intrinsics.checkNotNullExpressionValue(statusBarResources, "view.resources");
        // The detector is called once per bar with the decor view's resources, and the two Boolean
        // results are passed to edgeToEdge.b together with the styles.
        boolean statusBarDark = (Boolean) darkModeDetector.invoke(statusBarResources);
        Resources navigationBarResources = decorView.getResources();
        Intrinsics.checkNotNullExpressionValue(navigationBarResources, "view.resources");
        boolean navigationBarDark = (Boolean) darkModeDetector.invoke(navigationBarResources);
        int sdkInt = Build.VERSION.SDK_INT;
        q_2 edgeToEdge;
        // The first matching API check wins: 30 and up gets t_2, 29 gets s_2, 28 gets r_2 and
        // anything lower gets the base q_2. For example, a device on API 29 takes the s_2 branch.
        if (sdkInt >= 30) {
            edgeToEdge = new t_2();
        } else if (sdkInt >= 29) {
            edgeToEdge = new s_2();
        } else if (sdkInt >= 28) {
            edgeToEdge = new r_2();
        } else {
            edgeToEdge = new q_2();
        }

        Window window = getWindow();
        Intrinsics.checkNotNullExpressionValue(window, "window");
        // b runs on the window before a is called on the same window, and both run before
        // super.onCreate.
        edgeToEdge.b(statusBarStyle, navigationBarStyle, window, decorView, statusBarDark, navigationBarDark);
        Window systemWindow = getWindow();
        Intrinsics.checkNotNullExpressionValue(systemWindow, "window");
        edgeToEdge.a(systemWindow);
        SharedCompanion companion = WhisperActivitySupport.Companion;
        // Protection stays on unless the screen-protection file in the app data directory holds
        // exactly the UTF-8 bytes of "off". For example, "off\n" or "OFF" leaves it on, and so
        // does a missing file, through the IOException path.
        boolean secureScreen = true;
        try {
            byte[] flag = Files.readAllBytes(new File(getApplicationInfo().dataDir, "screen-protection").toPath());
            byte[] off = "off".getBytes(kotlin.text.Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(off, "getBytes(...)");
            secureScreen = !Arrays.equals(flag, off);
        } catch (IOException e) {
            // keep screen protection on when the flag can't be read
        }
        WhisperActivitySupport.setSecureScreen(this, secureScreen);
        WhisperActivitySupport.applyState(this, null, true, true);
        // This setting marks the decor view and all of its descendants, including the web view
        // content, as excluded from autofill.
        getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);

        // Drop the intent data when the activity is relaunched from history
        Intent intent = getIntent();
        // The intent is copied so action and extras survive and only the data URI is removed.
        if (intent != null && intent.getData() != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            // Because this runs before super.onCreate, any getIntent call made during the parent's
            // setup already returns the copy without the data URI.
            setIntent(new Intent(intent).setData(null));
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        SharedCompanion companion = WhisperActivitySupport.Companion;
        // Storing the new intent makes later getIntent calls return it instead of the launch
        // intent; this happens before super.onNewIntent runs.
        setIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Intrinsics.checkNotNullParameter(permissions, "permissions");
        Intrinsics.checkNotNullParameter(grantResults, "grantResults");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SharedCompanion companion = WhisperActivitySupport.Companion;
        String status;
        resolved: {
            // An empty result array, as from an interrupted request, gives "undetermined". Any
            // entry other than PERMISSION_GRANTED gives "denied". Only an all-granted array
            // gives "granted".
            if (grantResults.length != 0) {
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        status = "denied";
                        break resolved;
                    }
                }
                status = "granted";
            } else {
                status = "undetermined";
            }
        }
        // Codes 10, 11 and 12 each map to one stored callback. Each field is cleared before its
        // callback is invoked, so a result is delivered at most once, and a callback that stores a
        // replacement is not overwritten. For example, code 11 with grantResults {0, 0} clears
        // primaryStatus and passes "granted". Any other code, or a code whose field is null, does
        // nothing.
        switch (requestCode) {
            case 10: {
                PermissionResultHandler secondary = WhisperActivitySupport.secondaryStatus;
                if (secondary != null) {
                    WhisperActivitySupport.secondaryStatus = null;
                    secondary.invoke(status);
                }

                break;
            }
            case 11: {
                PermissionResultHandler primary = WhisperActivitySupport.primaryStatus;
                if (primary != null) {
                    WhisperActivitySupport.primaryStatus = null;
                    primary.invoke(status);
                    return;
                }

                break;
            }
            case 12: {
                PermissionResultHandler2 request = WhisperActivitySupport.permissionRequest;
                if (request != null) {
                    WhisperActivitySupport.permissionRequest = null;
                    request.invoke(status);
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        SharedCompanion companion = WhisperActivitySupport.Companion;
        // The flag and the multicast lock update change together under ServiceLauncher.stateLock;
        // the string argument only gives a reason.
        synchronized (ServiceLauncher.stateLock) {
            ServiceLauncher.lanStarted = true;
            ServiceLauncher.updateMulticastLock("the app came forward");
        }
        // This matches the reportLifecycleState(false) call in onStop.
        WhisperActivitySupport.reportLifecycleState(true);
        Object keepAliveLock = WhisperKeepAlive.stateLock;
        Context applicationContext = getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        WhisperKeepAlive.serviceStarted = true;
        boolean connectionLive;
        WhisperKeepAlive runningInstance;
        // connectionLive and runningInstance are read as one snapshot under the lock, then acted
        // on outside it.
        synchronized (WhisperKeepAlive.stateLock) {
            connectionLive = WhisperKeepAlive.connectionLive;
            runningInstance = WhisperKeepAlive.runningInstance;
        }
        // With a live connection, an existing instance is resumed by posting ResumeRunnable to the
        // main looper, and otherwise the keep-alive service is started. When connectionLive is
        // false, nothing further happens.
        if (connectionLive) {
            if (runningInstance != null) {
                new Handler(Looper.getMainLooper()).post(new ResumeRunnable(runningInstance, 1));
                return;
            }
            ServiceLauncher.startKeepAlive(applicationContext);
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        SharedCompanion companion = WhisperActivitySupport.Companion;
        // isChangingConfigurations is true when the stop is part of a configuration change such as
        // rotation, after which the activity is recreated. In that case the LAN, keep-alive and
        // lifecycle state are left as onStart set them.
        if (!isChangingConfigurations()) {
            synchronized (ServiceLauncher.stateLock) {
                ServiceLauncher.lanStarted = false;
                ServiceLauncher.updateMulticastLock("the app left the foreground");
            }
            Object keepAliveLock = WhisperKeepAlive.stateLock;
            WhisperKeepAlive.serviceStarted = false;
            WhisperActivitySupport.reportLifecycleState(false);
        }
    }

    @Override
    public final void onWebViewCreate(RustWebView webView) {
        Intrinsics.checkNotNullParameter(webView, "webView");
        SharedCompanion companion = WhisperActivitySupport.Companion;
        // exportCacheCleared is static, so the whisper-export cache directory is emptied only on
        // the first web view creation in each process, not each time the activity is recreated.
        if (!WhisperActivitySupport.exportCacheCleared) {
            WhisperActivitySupport.exportCacheCleared = true;
            // Remove files left over from earlier exports
            File exportDir = new File(getCacheDir(), "whisper-export");
            exportDir.mkdirs();
            File[] exportFiles = exportDir.listFiles();
            // listFiles returns null on an I/O error or when the path is not a directory, and then
            // the loop is skipped. delete removes files and empty subdirectories but leaves
            // non-empty subdirectories in place.
            if (exportFiles != null) {
                for (File exportFile : exportFiles) {
                    exportFile.delete();
                }
            }
        }

        // A ViewCallback of kind 6, holding this activity and the web view, is attached to the web
        // view through C_2.u.
        ViewCallback insetsListener = new ViewCallback(6, this, webView);
        WeakHashMap viewPropertyMap = N_2.a;
        C_2.u(webView, insetsListener);
        // runOnUiThread runs StopTask at once when called on the UI thread; on any other thread it
        // is queued there.
        runOnUiThread(new StopTask(5, this, webView));
        Object launchLock = LaunchTracker.lock;
        Context applicationContext = getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        webView.getViewTreeObserver().addOnWindowFocusChangeListener(new WindowFocusListener(applicationContext));
        // Lifecycle callbacks are registered once per process. If the context is not an
        // Application, armed still becomes true and nothing is registered.
        synchronized (LaunchTracker.lock) {
            if (!LaunchTracker.armed) {
                LaunchTracker.armed = true;
                Application application = applicationContext instanceof Application ? (Application) applicationContext : null;
                if (application != null) {
                    application.registerActivityLifecycleCallbacks(new ActivityLifecycleListener(applicationContext));
                }
            }
        }
        // tryClear runs on every web view creation, after the one-time lifecycle registration
        // above.
        LaunchTracker.tryClear(0, applicationContext, "launch");
        // The bridge is reachable from page JavaScript as WhisperAndroid, and WebView makes added
        // interfaces visible only to pages loaded after this call.
        webView.addJavascriptInterface(new WhisperBridge(this, webView), "WhisperAndroid");
    }
}
