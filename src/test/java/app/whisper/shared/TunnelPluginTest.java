/*
 * Exercises the tunnel plugin's consent, dns, establish and stop commands through AppHost while
 * the test plays the system. It grants or withholds VPN consent through ShadowVpnService, starts
 * the WhisperVpnService the plugin asked for, and reads back what ShadowVpnBuilder saw. establish
 * answers only after that service has started and built the tunnel, so tests send the call first,
 * then start the service, then await the answer. A generation number ties stop and revocation to
 * one establish, and an older generation is refused.
 */
package app.whisper.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;

import app.whisper.AppHost;
import app.whisper.beta.MainActivity;
import app.whisper.beta.Rust;

import java.net.InetAddress;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TunnelPluginTest {
    /**
     * JSON arguments left open at the generation field; callers append the number and the closing
     * brace, so ESTABLISH + 2 + "}" asks for generation 2.
     */
    private static final String ESTABLISH = "{\"v4\":\"10.7.0.2/32\",\"v6\":\"fd00::2/128\",\"dns\":\"10.7.0.1\","
        + "\"mtu\":1400,\"routes\":[\"0.0.0.0/0\",\"::/0\"],\"generation\":";
    private MainActivity activity;
    private Application app;

    @Before
    public void startApp() {
        // Statics outlive a single test, so the generation, the start latch and the running
        // instance are cleared first.
        WhisperVpnService.generation = 0;
        WhisperVpnService.startedLatch = null;
        WhisperVpnService.runningInstance = null;
        // Robolectric's default is consent still missing.
        ShadowVpnService.setPrepareResult(null);
        activity = AppHost.start();
        app = RuntimeEnvironment.getApplication();
        Rust.clear();
    }

    /**
     * Sends the command without waiting for its answer; pair it with await, while commands that
     * answer at once go through AppHost.run.
     */
    private AppHost.Answer call(String command, String args) {
        return AppHost.call(activity, "tunnel", command, args);
    }

    private static AppHost.Answer await(AppHost.Answer answer) {
        // Fails the test when no answer arrives.
        assertTrue("no answer", AppHost.await(answer).answered);
        return answer;
    }

    /** Plays the system: starts the VPN service the call asked for, its foreground refused if given. */
    private ServiceController<WhisperVpnService> startAsked(Exception refusal) throws InterruptedException {
        Intent asked;
        // The plugin may ask for the start after call has returned, so the next started service is
        // polled every 10 ms for up to 5 s.
        for (long deadline = System.currentTimeMillis() + 5000; (asked = shadowOf(app).getNextStartedService()) == null; ) {
            assertTrue("the service was not started", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
        ServiceController<WhisperVpnService> service = Robolectric.buildService(WhisperVpnService.class, asked);
        // Set before create, so the service's startForeground throws the given refusal.
        if (refusal != null) shadowOf(service.get()).setThrowInStartForeground(refusal);
        return service.create().startCommand(0, 1);
    }

    private ServiceController<WhisperVpnService> establish(long generation) throws Exception {
        AppHost.Answer answer = call("establish", ESTABLISH + generation + "}");
        ServiceController<WhisperVpnService> service = startAsked(null);
        assertNull(await(answer).error);
        // The answer's fd must be the very descriptor ShadowVpnBuilder opened.
        assertEquals(ShadowVpnBuilder.tunnel.getFd(), answer.data.getInt("fd"));
        return service;
    }

    @Test
    public void consentOpensTheSystemDialogAndResolvesItsResult() throws Exception {
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        AppHost.Answer answer = call("consent", "{}");
        // With consent missing, prepare yields an intent that the plugin opens for a result;
        // feeding RESULT_OK back resolves the pending answer as granted.
        Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, null);
        assertTrue(await(answer).data.getBoolean("granted"));

        ShadowVpnService.setPrepareResult(null);
        // Once consent is held, consent answers granted at once and opens no dialog.
        assertTrue(AppHost.run(activity, "tunnel", "consent", "{}").data.getBoolean("granted"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void dnsListsTheActiveNetworksServersWithoutLinkLocalOnes() throws Exception {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        LinkProperties properties = new LinkProperties();
        // The link-local fe80::1 is expected to be dropped and the other two kept in order.
        properties.setDnsServers(Arrays.asList(InetAddress.getByName("192.0.2.53"),
            InetAddress.getByName("fe80::1"), InetAddress.getByName("2001:db8::53")));
        shadowOf(connectivity).setLinkProperties(connectivity.getActiveNetwork(), properties);
        AppHost.Answer answer = AppHost.run(activity, "tunnel", "dns", "{}");
        // The host JVM writes IPv6 addresses in full, Android shortens them.
        assertEquals("[\"192.0.2.53\",\"" + InetAddress.getByName("2001:db8::53").getHostAddress() + "\"]",
            answer.data.getJSONArray("servers").toString());
    }

    @Test
    public void establishBuildsTheTunnelInTheForegroundService() throws Exception {
        WhisperVpnService service = establish(1).get();
        assertEquals("connection_v1", shadowOf(service).getLastForegroundNotification().getChannelId());
        // The builder's settings are read by reflection from its private fields mConfig,
        // mAddresses and mRoutes.
        Object config = ReflectionHelpers.getField(ShadowVpnBuilder.builder, "mConfig");
        assertEquals(1400, (int) ReflectionHelpers.getField(config, "mtu"));
        assertEquals("[10.7.0.1]", ReflectionHelpers.getField(config, "dnsServers").toString());
        // The IPv6 text is built with getHostAddress, so the expectation matches however the
        // running JVM formats addresses.
        assertEquals("[10.7.0.2/32, " + InetAddress.getByName("fd00::2").getHostAddress() + "/128]", ReflectionHelpers.getField(ShadowVpnBuilder.builder, "mAddresses").toString());
        String routes = ReflectionHelpers.getField(ShadowVpnBuilder.builder, "mRoutes").toString();
        assertTrue(routes, routes.contains("0.0.0.0/0") && routes.contains(InetAddress.getByName("::").getHostAddress() + "/0"));
    }

    @Test
    public void stopClosesTheTunnelAndStopsTheService() throws Exception {
        establish(1);
        assertNull(await(call("stop", "{\"generation\":1}")).error);
        assertFalse(ShadowVpnBuilder.tunnel.getFileDescriptor().valid());
        assertEquals(WhisperVpnService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void networkChangesAreReportedWhileTheTunnelIsUpAndRevocationClosesIt() throws Exception {
        WhisperVpnService service = establish(1).get();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Takes the first callback that the service registered while the tunnel was up.
        ConnectivityManager.NetworkCallback watcher = shadowOf(connectivity).getNetworkCallbacks().iterator().next();
        Network network = connectivity.getActiveNetwork();
        watcher.onAvailable(network);
        service.onRevoke();
        watcher.onLost(network);
        // onAvailable reports a network change and onRevoke reports the revoked generation; the
        // onLost that follows revocation adds no record, and the callback ends up unregistered.
        assertEquals(Arrays.asList("reportNetworkChanged()", "reportRevoked(1)"), Rust.records());
        assertFalse(ShadowVpnBuilder.tunnel.getFileDescriptor().valid());
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void olderGenerationsAndLostConsentAreRefused() throws Exception {
        establish(2);
        // With generation 2 up, an establish for generation 1 is answered with superseded.
        assertEquals("superseded", await(call("establish", ESTABLISH + "1}")).error);
        assertNull(await(call("stop", "{\"generation\":2}")).error);
        // Consent withdrawn between establishes makes the next one fail with no-consent, even for
        // a newer generation.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        assertEquals("no-consent", await(call("establish", ESTABLISH + "3}")).error);
    }

    @Test
    public void aServiceKeptFromTheForegroundFailsTheEstablish() throws Exception {
        AppHost.Answer answer = call("establish", ESTABLISH + "1}");
        // The service's startForeground throws, and the plugin passes the refusal's message on in
        // the establish error.
        startAsked(new IllegalStateException("not allowed now"));
        assertEquals("The system did not let the network service reach the foreground: not allowed now",
            await(answer).error);
        // A failed start leaves the latch cleared, so the establish that follows still succeeds.
        assertNull(WhisperVpnService.startedLatch);
        establish(1);
    }
}
