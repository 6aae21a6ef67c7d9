/*
 * Drives the "bluetooth" plugin through AppHost with Robolectric shadows of the adapter, LE
 * scanner, advertiser and GATT client and server. It also reads the plugin's package-visible
 * fields (executor, gattClients, gattServer, callbacks) to check its internal state. Commands go
 * through call or run, work the plugin queued on its executor is flushed with drain, and radio
 * events are injected by invoking the plugin's callbacks or shadow notifications. Events forwarded
 * to native code are checked through Rust.records(), which setup clears. Most tests first run
 * start, which creates the server, scan and advertising that connect, send and close rely on.
 */
package app.whisper.shared;

import static android.Manifest.permission.BLUETOOTH_ADVERTISE;
import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;

import app.whisper.AppHost;
import app.whisper.beta.MainActivity;
import app.whisper.beta.Rust;

import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPluginTest {
    /**
     * PEER and OTHER are two remote devices; tests use OTHER as a second link or as an address
     * never scanned.
     */
    private static final String PEER = "AA:BB:CC:DD:EE:01";
    private static final String OTHER = "AA:BB:CC:DD:EE:02";

    private MainActivity activity;
    private BluetoothPlugin plugin;
    private BluetoothAdapter adapter;

    @Before
    public void startApp() {
        // Granted before the activity starts so start proceeds without a permission request; the
        // denial test revokes one of them.
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT, BLUETOOTH_ADVERTISE);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        activity = AppHost.start();
        // The plugin is fetched from the manager's map by its command name so tests can inspect
        // its fields.
        plugin = (BluetoothPlugin) activity.getPluginManager().plugins.get("bluetooth");
        // Drops records left by earlier tests or startup, so exact-list assertions only see this
        // test's events.
        Rust.clear();
    }

    @Test
    public void startScansServesAndAdvertisesWithOneAdapterReceiver() {
        assertEquals("{\"error\":null,\"advertising\":true}", run("start", "{}"));
        // A second start changes nothing: one scan callback, one advertisement and one state
        // receiver remain.
        assertEquals("{\"error\":null,\"advertising\":true}", run("start", "{}"));
        assertTrue(plugin.keepServer);
        assertEquals(1, shadowOf(plugin.scanner).getScanCallbacks().size());
        assertEquals(1, shadowOf(plugin.advertiser).getAdvertisementRequestCount());
        assertNotNull(plugin.gattServer.getService(BluetoothPlugin.serviceUuid));
        // Counts receivers registered for adapter state changes; registering again on each start
        // would make this 2.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
            .filter(r -> r.intentFilter.hasAction(BluetoothAdapter.ACTION_STATE_CHANGED)).count());
    }

    @Test
    public void startRejectsAnUnsettledPermissionAndReportsTheAdapterOff() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(BLUETOOTH_SCAN);
        AppHost.Answer start = call("start", "{}");
        // The permission request is answered with -1, a denial, and start answers "undetermined"
        // without keeping the server.
        activity.onRequestPermissionsResult(12, new String[] {BLUETOOTH_SCAN}, new int[] {-1});
        assertEquals("error:undetermined", text(start));
        assertFalse(plugin.keepServer);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BLUETOOTH_SCAN);
        // With permissions granted but the adapter disabled, start answers "off" with advertising
        // false instead of starting the radio.
        shadowOf(adapter).setEnabled(false);
        assertEquals("{\"error\":\"off\",\"advertising\":false}", run("start", "{}"));
    }

    @Test
    public void stopEndsTheRadioAndClosesTheServerOnceIdle() throws Exception {
        run("start", "{}");
        BluetoothGattServer server = plugin.gattServer;
        // A connected server peer keeps the server open after stop.
        BluetoothDevice peer = serverPeer(PEER);
        assertEquals("null", run("stop", "{}"));
        assertFalse(plugin.keepServer);
        assertTrue(shadowOf(plugin.scanner).getScanCallbacks().isEmpty());
        assertEquals(0, shadowOf(plugin.advertiser).getAdvertisementRequestCount());
        // Stop ends scanning and advertising at once, but the server stays open while a device is
        // still connected.
        assertFalse(shadowOf(server).isClosed());

        // Once the last device disconnects and the queued work runs, the server is closed and the
        // field is cleared.
        shadowOf(server).notifyDisconnection(peer);
        drain();
        assertTrue(shadowOf(server).isClosed());
        assertNull(plugin.gattServer);
    }

    @Test
    public void connectRunsTheSequenceAndRefusesBusyOrUnknownAddresses() throws Exception {
        run("start", "{}");
        connect(PEER);
        // A second connect to a linked address is "busy"; OTHER was never seen in a scan, so it is
        // "unknown".
        assertEquals("error:busy", run("connect", "{\"address\":\"" + PEER + "\"}"));
        assertEquals("error:unknown", run("connect", "{\"address\":\"" + OTHER + "\"}"));
    }

    @Test
    public void connectFailsWithoutTheServiceOrNotifications() throws Exception {
        run("start", "{}");
        // The first peer offers only a service with a random UUID; the second has the right
        // service but refuses notifications. Neither leaves a client entry behind.
        assertEquals("error:no-service", text(dial(PEER, remoteService(UUID.randomUUID()), true)));
        assertEquals("error:failed", text(dial(OTHER, remoteService(BluetoothPlugin.serviceUuid), false)));
        assertTrue(plugin.gattClients.isEmpty());
    }

    @Test
    public void sendWritesTheDecodedValueAndRejectsABadOne() throws Exception {
        run("start", "{}");
        BluetoothGatt gatt = connect(PEER);
        // Role 0 is the client link; the bytes written must equal the decoded value.
        assertEquals("null", run("send", send(PEER, 0, "AQI=")));
        assertArrayEquals(new byte[] {1, 2}, shadowOf(gatt).getLatestWrittenBytes());
        // A single character is not a complete Base64 group, so the send is rejected.
        assertEquals("error:failed", run("send", send(PEER, 0, "A")));
    }

    @Test
    public void tuneRequestsTheClientPriority() throws Exception {
        run("start", "{}");
        BluetoothGatt gatt = connect(PEER);
        // Low latency on the client role maps to the high connection priority.
        assertEquals("null", run("tune", "{\"address\":\"" + PEER + "\",\"role\":0,\"lowLatency\":true}"));
        assertEquals(BluetoothGatt.CONNECTION_PRIORITY_HIGH, shadowOf(gatt).getConnectionPriority());
    }

    @Test
    public void closeDropsClientLinksAndServerDevicesFailingTheirSends() throws Exception {
        run("start", "{}");
        BluetoothGatt gatt = connect(PEER);
        BluetoothDevice peer = serverPeer(OTHER);
        // Drained so the server-side send is queued before either link is closed.
        AppHost.Answer queued = call("send", send(OTHER, 1, "AQ=="));
        drain();
        assertEquals("null", run("close", "{\"address\":\"" + PEER + "\",\"role\":0}"));
        assertTrue(shadowOf(gatt).isClosed());
        assertTrue(plugin.gattClients.isEmpty());
        assertEquals("null", run("close", "{\"address\":\"" + OTHER + "\",\"role\":1}"));
        // Closing the server role cancels that device's connection and fails its pending send.
        assertTrue(shadowOf(plugin.gattServer).isConnectionCancelled(peer));
        assertEquals("error:failed", text(queued));
    }

    @Test
    public void radioEventsReachTheNativeCore() throws Exception {
        run("start", "{}");
        seen(PEER);
        BluetoothDevice peer = serverPeer(OTHER);
        // The MTU set here is the 185 that reportPeripheralReady carries once the peer enables
        // notifications below.
        plugin.gattServerCallback.onMtuChanged(peer, 185);
        BluetoothGattService served = plugin.gattServer.getService(BluetoothPlugin.serviceUuid);
        // Request id 1 with a response needed; the descriptor write below also needs one, giving
        // the two responses checked later.
        shadowOf(plugin.gattServer).notifyOnCharacteristicWriteRequest(peer, 1,
            served.getCharacteristic(BluetoothPlugin.writeUuid), false, true, 0, new byte[] {1, 2});
        plugin.gattServerCallback.onDescriptorWriteRequest(peer, 2,
            plugin.notifyCharacteristic.getDescriptor(BluetoothPlugin.clientConfigUuid), false, true, 0,
            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        BluetoothGatt gatt = connect(PEER);
        plugin.gattClientCallback.onCharacteristicChanged(gatt,
            gatt.getService(BluetoothPlugin.serviceUuid).getCharacteristic(BluetoothPlugin.notifyUuid), new byte[] {3});
        shadowOf(gatt).notifyDisconnection(PEER);
        // containsAll, because other records may come in and their order is not fixed.
        assertTrue(Rust.records().containsAll(List.of("reportSeen(" + PEER + ")",
            "reportValue(" + OTHER + ",1,0102)", "reportPeripheralReady(" + OTHER + ",185)",
            "reportValue(" + PEER + ",0,03)", "reportDown(" + PEER + ",0)")));
        assertEquals(2, shadowOf(plugin.gattServer).getResponses().size());

        Rust.clear();
        // Advertising and scan failures both null their callbacks and each report unavailable with
        // the same code.
        plugin.advertiseCallback.onStartFailure(1);
        plugin.scanCallback.onScanFailed(1);
        drain();
        assertNull(plugin.advertiseCallback);
        assertNull(plugin.scanCallback);
        // An exact list works here because the records were cleared just before.
        assertEquals(List.of("reportUnavailable(3)", "reportUnavailable(3)"), Rust.records());
    }

    @Test
    public void serverSendsGoOneAtATimeInOrderAndFailTogether() throws Exception {
        run("start", "{}");
        BluetoothDevice peer = serverPeer(PEER);
        // Three sends to one server peer; only the first goes out until its notification
        // completes.
        AppHost.Answer first = call("send", send(PEER, 1, "AQ=="));
        AppHost.Answer second = call("send", send(PEER, 1, "Ag=="));
        AppHost.Answer third = call("send", send(PEER, 1, "Aw=="));
        drain();
        assertFalse(first.answered);
        // Status 0 completes the first send, which releases the second.
        plugin.gattServerCallback.onNotificationSent(peer, 0);
        assertEquals("null", text(first));
        assertFalse(second.answered);
        // A non-zero status fails only the send in flight; the third still waits.
        plugin.gattServerCallback.onNotificationSent(peer, 133);
        assertEquals("error:failed", text(second));
        assertFalse(third.answered);
        // Disconnecting fails every send still queued for that device.
        shadowOf(plugin.gattServer).notifyDisconnection(peer);
        assertEquals("error:failed", text(third));
        // A send to a device not connected to the server is "gone".
        assertEquals("error:gone", run("send", send(OTHER, 1, "AQ==")));
    }

    @Test
    public void adapterOffTearsEveryLinkDownAndOnStartsAgain() throws Exception {
        run("start", "{}");
        BluetoothGatt gatt = connect(PEER);
        serverPeer(OTHER);
        BluetoothGattServer server = plugin.gattServer;
        AppHost.Answer queued = call("send", send(OTHER, 1, "AQ=="));
        // The shadow adapter is disabled before the broadcast so its state matches the event being
        // delivered.
        shadowOf(adapter).setEnabled(false);
        adapterState(BluetoothAdapter.STATE_OFF);
        assertTrue(shadowOf(gatt).isClosed());
        assertTrue(plugin.gattClients.isEmpty() && plugin.connectedDevices.isEmpty());
        assertEquals("error:failed", text(queued));
        assertTrue(shadowOf(server).isClosed());
        assertNull(plugin.scanCallback);
        // Going off reports each link down with its role, then unavailable.
        assertTrue(Rust.records().containsAll(List.of("reportDown(" + PEER + ",0)",
            "reportDown(" + OTHER + ",1)", "reportUnavailable(1)")));

        Rust.clear();
        shadowOf(adapter).setEnabled(true);
        adapterState(BluetoothAdapter.STATE_ON);
        // Coming back on reports only available, and the server and scan are set up again without
        // another start.
        assertEquals(List.of("reportAvailable()"), Rust.records());
        assertNotNull(plugin.gattServer);
        assertNotNull(plugin.scanCallback);
    }

    private String run(String command, String args) {
        // Unlike call, waits for the answer and turns it into text.
        return text(call(command, args));
    }

    /** Runs a command whose answer may come later, from the radio. */
    private AppHost.Answer call(String command, String args) {
        return AppHost.call(activity, "bluetooth", command, args);
    }

    /** Waits for the answer and gives it as text. */
    private static String text(AppHost.Answer answer) {
        assertTrue("not answered", AppHost.await(answer).answered);
        // A null data object prints as "null", which is what stop, send, tune and close return on
        // success.
        return answer.error != null ? "error:" + answer.error : String.valueOf(answer.data);
    }

    /** Waits until the commands queued on the plugin executor have run. */
    private void drain() throws Exception {
        // The five-second limit fails the test instead of hanging if the executor is stuck.
        plugin.executor.submit(() -> { }).get(5, SECONDS);
    }

    private static String send(String address, int role, String value) {
        return "{\"address\":\"" + address + "\",\"role\":" + role + ",\"value\":\"" + value + "\"}";
    }

    private void seen(String address) {
        for (ScanCallback callback : shadowOf(plugin.scanner).getScanCallbacks()) {
            // Callback type 1 is all-matches; RSSI -50, no scan record and timestamp 0. Every
            // registered callback gets the result so a later connect can find the address.
            callback.onScanResult(1, new ScanResult(adapter.getRemoteDevice(address), null, -50, 0));
        }
    }

    /** A device connected to our server, which the stack registered so notifications go out. */
    private BluetoothDevice serverPeer(String address) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // Done before notifyConnection so the connection arrives at a server marked as registered.
        ReflectionHelpers.setField(plugin.gattServer, "mServerIf", 1);
        shadowOf(plugin.gattServer).notifyConnection(device);
        return device;
    }

    private static BluetoothGattService remoteService(UUID uuid) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Mirrors the service the plugin serves: a write-without-response characteristic plus a
        // notify characteristic with a client config descriptor. Only the service UUID varies
        // between tests.
        service.addCharacteristic(new BluetoothGattCharacteristic(BluetoothPlugin.writeUuid,
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BluetoothPlugin.notifyUuid,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(BluetoothPlugin.clientConfigUuid,
            BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        return service;
    }

    /** Connects to a scanned peer; the peer's side of the link is played by the GATT shadow. */
    private AppHost.Answer dial(String address, BluetoothGattService remote, boolean notifications)
            throws Exception {
        seen(address);
        AppHost.Answer answer = call("connect", "{\"address\":\"" + address + "\"}");
        // Drained so connect has created the client entry before the shadow is configured.
        drain();
        BluetoothGatt gatt = (BluetoothGatt) plugin.gattClients.get(address);
        // Services and notification permission must be set before the connection event, which
        // starts the plugin's discovery.
        shadowOf(gatt).addDiscoverableService(remote);
        if (notifications) {
            shadowOf(gatt).allowCharacteristicNotification(remote.getCharacteristic(BluetoothPlugin.notifyUuid));
        }
        shadowOf(gatt).notifyConnection(address);
        return answer;
    }

    private BluetoothGatt connect(String address) throws Exception {
        // A successful connect answers with the negotiated MTU.
        assertEquals("{\"mtu\":517}",
            text(dial(address, remoteService(BluetoothPlugin.serviceUuid), true)));
        return (BluetoothGatt) plugin.gattClients.get(address);
    }

    private void adapterState(int state) throws Exception {
        RuntimeEnvironment.getApplication().sendBroadcast(
            new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        // Idling delivers the broadcast on the main looper; draining then runs the work the
        // receiver queued.
        AppHost.idle();
        drain();
    }
}
