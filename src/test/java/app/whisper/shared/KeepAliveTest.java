/*
 * Drives the keep-alive service and the multicast lock through plugin commands, the web bridge and
 * the activity lifecycle, and plays the system by creating whatever service start the app asked
 * for. Each test starts from reset statics and a freshly launched activity. It checks
 * notifications, started and stopped services, held Wi-Fi locks, the whisper_keep_alive preference
 * markers and the lifecycle calls Rust recorded. The last test walks the marker rules of
 * ServiceLauncher.startKeepAlive: a start that never came forward blocks new ones, one retry is
 * allowed, an app update lifts the block, and a refused start removes both markers.
 */
package app.whisper.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;

import app.whisper.AppHost;
import app.whisper.beta.MainActivity;
import app.whisper.beta.Rust;
import app.whisper.biometric.ServiceLauncher;
import app.whisper.biometric.WhisperBridge;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {
    private Application app;
    private ActivityController<MainActivity> screen;

    @Before
    public void startApp() {
        // These statics persist from one test to the next in the same process, so each is cleared
        // before launch; a leftover live flag, start count or held lock would change what the next
        // test sees.
        WhisperKeepAlive.callLive = WhisperKeepAlive.connectionLive = false;
        WhisperKeepAlive.activeStarts = 0;
        WhisperKeepAlive.runningInstance = null;
        ServiceLauncher.multicastLock = null;
        ServiceLauncher.appContext = null;
        ServiceLauncher.lanEnabled = ServiceLauncher.lanOnBackground = false;
        app = RuntimeEnvironment.getApplication();
        screen = AppHost.launch(null);
        // Drops whatever the launch recorded, so lifecycleReports sees only calls the test itself
        // caused.
        Rust.clear();
    }

    private AppHost.Answer run(String plugin, String command) {
        return AppHost.run(screen.get(), plugin, command, "{}");
    }

    private WhisperBridge bridge() {
        // The object the page script reaches as WhisperAndroid, taken from the activity's web view
        // so tests call setKeepAlive the way the page would.
        return (WhisperBridge) shadowOf(AppHost.webView(screen.get())).getJavascriptInterface("WhisperAndroid");
    }

    /** Plays the system: creates and starts the keep-alive the app asked for. */
    private ServiceController<WhisperKeepAlive> startAsked() {
        Intent asked = shadowOf(app).getNextStartedService();
        // Fails if the app asked for some other service; if it asked for none, asked is null and
        // this line throws.
        assertEquals(WhisperKeepAlive.class.getName(), asked.getComponent().getClassName());
        // create() and then one onStartCommand with start id 1, the order a fresh service goes
        // through.
        return Robolectric.buildService(WhisperKeepAlive.class, asked).create().startCommand(0, 1);
    }

    private SharedPreferences markers() {
        return app.getSharedPreferences("whisper_keep_alive", 0);
    }

    private int locks() {
        return shadowOf(app.getSystemService(WifiManager.class)).getActiveLockCount();
    }

    /** The lifecycle reports since the last look. */
    private static List<String> lifecycleReports() {
        // Keeps only reportLifecycle calls and then clears the record, so two calls in a row each
        // return just what happened between them.
        List<String> reports = Rust.records().stream().filter(r -> r.startsWith("reportLifecycle")).collect(Collectors.toList());
        Rust.clear();
        return reports;
    }

    @Test
    public void aCallOrAConnectionKeepsTheServiceForwardUntilNothingIsLive() {
        assertNull(run("call-mic", "hold").error);
        WhisperKeepAlive service = startAsked().get();
        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("connection_v1", ongoing.getChannelId());
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Once the service has come forward, no unconfirmed-start marker is left and the active
        // start count is back to zero.
        assertFalse(markers().contains("unconfirmed_install"));
        assertEquals(0, WhisperKeepAlive.activeStarts);

        bridge().setKeepAlive(true);
        AppHost.idle();
        assertEquals("call_live_v1", shadowOf(service).getLastForegroundNotification().getChannelId());
        run("call-mic", "release");
        // Releasing the microphone alone stops nothing while the bridge still asks for keep-alive;
        // only dropping that as well stops the service.
        assertNull(shadowOf(app).getNextStoppedService());
        bridge().setKeepAlive(false);
        assertEquals(WhisperKeepAlive.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void aStartThatArrivesAfterNothingIsLiveComesForwardOnceAndStops() {
        bridge().setKeepAlive(true);
        bridge().setKeepAlive(false);
        WhisperKeepAlive service = startAsked().get();
        // The start arrives after the flag went off, and the service ends by stopping itself,
        // leaving no marker or active start behind.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(0, WhisperKeepAlive.activeStarts);
        assertFalse(markers().contains("unconfirmed_install"));
    }

    @Test
    public void lanHoldsTheMulticastLockInFrontOrWhileTheKeepAliveIsForward() {
        assertNull(run("lan", "hold").error);
        assertEquals(1, locks());
        // Leaving the foreground releases the lock while no keep-alive is forward.
        screen.pause().stop();
        assertEquals(0, locks());
        run("call-mic", "hold");
        // With the keep-alive service started, the lock is taken again although the activity is
        // still stopped.
        startAsked();
        assertEquals(1, locks());
        assertNull(run("lan", "release").error);
        assertEquals(0, locks());

        ((ShadowContextImpl) Shadow.extract(app.getBaseContext())).removeSystemService(Context.WIFI_SERVICE);
        // With the Wi-Fi system service removed, holding lan answers with this error instead of
        // taking a lock.
        assertEquals("this phone has no Wi-Fi service", run("lan", "hold").error);
    }

    @Test
    public void startAndStopFollowTheAppButARotationChangesNothing() {
        run("lan", "hold");
        WifiManager.MulticastLock lock = ServiceLauncher.multicastLock;
        screen.recreate();
        // A recreate keeps the same lock object, and the only lifecycle report is a single true,
        // so the rotation reports no trip to the background.
        assertSame(lock, ServiceLauncher.multicastLock);
        assertEquals(Arrays.asList("reportLifecycleState(true)"), lifecycleReports());
        screen.pause().stop();
        assertFalse(lock.isHeld());
        assertFalse(WhisperKeepAlive.serviceStarted);

        run("call-mic", "hold");
        // The keep-alive is created and then destroyed, so returning to the foreground has to ask
        // for it again while a connection is live.
        startAsked().destroy();
        screen.start();
        assertTrue(WhisperKeepAlive.serviceStarted);
        assertTrue(ServiceLauncher.multicastLock.isHeld());
        assertNotNull("the live connection starts the keep-alive again", shadowOf(app).getNextStartedService());
        assertEquals(Arrays.asList("reportLifecycleState(false)", "reportLifecycleState(true)"), lifecycleReports());
    }

    @Test
    public void anEarlierStartThatNeverCameForwardKeepsItOffButForOneRetryAndARefusalUndoesTheMarkers() throws Exception {
        // Markers store the package's lastUpdateTime; a marker equal to the current value belongs
        // to this install.
        long installedAt = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).lastUpdateTime;
        markers().edit().putLong("unconfirmed_install", installedAt).commit();
        WhisperKeepAlive.connectionLive = true;
        WhisperKeepAlive.serviceStarted = false;
        // A connection is live, but this install has an unconfirmed start and serviceStarted is
        // false, so no start is asked.
        ServiceLauncher.startKeepAlive(app);
        assertNull(shadowOf(app).getNextStartedService());

        WhisperKeepAlive.serviceStarted = true;
        // With serviceStarted true the single retry goes out, recorded as retried_install with the
        // same install time and counted as an active start.
        ServiceLauncher.startKeepAlive(app);
        assertNotNull(shadowOf(app).getNextStartedService());
        assertEquals(installedAt, markers().getLong("retried_install", 0));
        assertEquals(1, WhisperKeepAlive.activeStarts);
        WhisperKeepAlive.activeStarts = 0;
        // The retry for this install is used up, so a further start is refused even after the
        // count is reset.
        ServiceLauncher.startKeepAlive(app);
        assertNull(shadowOf(app).getNextStartedService());

        // Raising lastUpdateTime by one looks like an update: the block lifts and a new
        // unconfirmed_install marker carries the new time.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).lastUpdateTime = installedAt + 1;
        ServiceLauncher.startKeepAlive(app);
        assertNotNull("an update clears the block", shadowOf(app).getNextStartedService());
        assertEquals(installedAt + 1, markers().getLong("unconfirmed_install", 0));

        WhisperKeepAlive.activeStarts = 0;
        // A context whose startForegroundService throws; the refusal must roll back the active
        // start count and remove both markers.
        ServiceLauncher.startKeepAlive(new ContextWrapper(app) {
            @Override
            public ComponentName startForegroundService(Intent service) {
                throw new IllegalStateException("started from the background");
            }
        });
        assertEquals(0, WhisperKeepAlive.activeStarts);
        assertFalse(markers().contains("unconfirmed_install"));
        assertFalse(markers().contains("retried_install"));
    }
}
