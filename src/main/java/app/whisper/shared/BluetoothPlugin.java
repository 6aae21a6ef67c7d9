/*
 * Exposes Bluetooth LE to the app as a plugin that scans for, advertises and serves one GATT
 * service at once, and forwards radio events to native code through static report methods. The
 * start command asks for permission first. The other commands are handed as tasks to one
 * single-thread executor, so they run in arrival order and off the caller's thread. startBluetooth
 * builds the scanner, then the GATT server, and only then advertising, storing each in volatile
 * fields that closeServerIfIdle and the write path read. Sends go through a queue per address and
 * role that keeps at most one write in flight: enqueueWrite starts it, performWrite issues it, and
 * completeWrite answers it and starts the next.
 */
package app.whisper.shared;

import common.AdapterStatus;

import compat.PackageManagerFlags;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import app.tauri.annotation.Command;
import app.tauri.annotation.InvokeArg;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.Plugin;

import app.whisper.biometric.AdvertisingCallback;
import app.whisper.biometric.BluetoothCommandTask;
import app.whisper.biometric.DeviceLruMap;
import app.whisper.biometric.GattCallback;
import app.whisper.biometric.GattServerEvents;
import app.whisper.biometric.PendingWrite;
import app.whisper.biometric.PermissionResultHandler2;
import app.whisper.biometric.RequestState;
import app.whisper.biometric.ScanResultCallback;
import app.whisper.biometric.WhisperThreadFactory;

import model.CharacteristicEntry;

import state.PluginState;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Scans, advertises and serves one GATT service at the same time,
 * and reports what happens on the radio to the native side. */
@TauriPlugin
public final class BluetoothPlugin extends Plugin {
    private static final String TAG = "WhisperBluetooth";

    public final Activity activity;

    public BluetoothPlugin(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    /** The service that is advertised, scanned for and served. */
    public static final UUID serviceUuid =
        UUID.fromString("c0d441fb-2bdb-436f-b760-d1d4d058df10");
    /** The characteristic the remote side writes to. */
    public static final UUID writeUuid =
        UUID.fromString("f469ded9-e695-402b-a617-3d7fe716c9a7");
    /** The characteristic whose changes are notified to the remote side. */
    public static final UUID notifyUuid =
        UUID.fromString("d236d9bd-3424-4a71-b7e5-33abeb543a07");
    /** The client characteristic configuration descriptor. */
    public static final UUID clientConfigUuid =
        UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Runs the commands one after another, off the calling thread. */
    public final ExecutorService executor =
        Executors.newSingleThreadExecutor(new WhisperThreadFactory());

    /**
     * Asks for the Bluetooth permission directly rather than through the executor, and the
     * handler, which holds this plugin and the call, receives the answer. If asking throws, the
     * call is rejected with "failed", and that reject is guarded too, so nothing escapes the
     * command.
     */
    @Command
    public void start(final Invoke invoke) {
        try {
            WhisperActivitySupport.requestBluetoothPermission(
                activity, new PermissionResultHandler2(0, this, invoke));
        } catch (Throwable e) {
            Log.w(TAG, "the permission could not be asked", e);
            try {
                invoke.reject("failed");
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Each command below wraps its call in a task and returns at once, and the task answers the
     * call later. Stop uses its own constructor, while the others share one and differ only in the
     * number passed.
     */
    @Command
    public void stop(final Invoke invoke) {
        executor.execute(new BluetoothCommandTask(this, invoke));
    }

    @Command
    public void connect(final Invoke invoke) {
        executor.execute(new BluetoothCommandTask(invoke, this, 2));
    }

    @Command
    public void send(final Invoke invoke) {
        executor.execute(new BluetoothCommandTask(invoke, this, 1));
    }

    @Command
    public void close(final Invoke invoke) {
        executor.execute(new BluetoothCommandTask(invoke, this, 4));
    }

    @Command
    public void tune(final Invoke invoke) {
        executor.execute(new BluetoothCommandTask(invoke, this, 3));
    }

    /** Client connections by address. */
    public final ConcurrentHashMap gattClients =
        new ConcurrentHashMap<String, BluetoothGatt>();
    /**
     * Holds the per-address entry whose characteristic performWrite writes to as a client; a
     * missing entry or characteristic makes a client send fail with "gone".
     */
    public final ConcurrentHashMap remoteStates =
        new ConcurrentHashMap<String, CharacteristicEntry>();
    /**
     * Scan results by address; disconnect drops the address from here as well.
     */
    public final ConcurrentHashMap seenDevices =
        new ConcurrentHashMap<String, android.bluetooth.le.ScanResult>();
    /** Connect calls waiting for their answer, by address. */
    public final ConcurrentHashMap connectInvokes =
        new ConcurrentHashMap<String, Invoke>();

    public final ConcurrentHashMap pendingStates =
        new ConcurrentHashMap<String, RequestState>();

    /**
     * These fields are volatile, so a value set by startBluetooth is visible to other threads
     * without a lock; readers copy a field into a local once before using it.
     */
    public volatile BluetoothAdapter bluetoothAdapter;
    public volatile BluetoothLeAdvertiser advertiser;
    /**
     * A non-null advertiseCallback or scanCallback marks that advertising or scanning already
     * runs, and startBluetooth then does not start it again.
     */
    public volatile AdvertisingCallback advertiseCallback;
    public volatile BluetoothLeScanner scanner;
    public volatile ScanResultCallback scanCallback;
    public volatile BluetoothGattServer gattServer;
    /** The server's characteristic that is notified on. */
    public volatile BluetoothGattCharacteristic notifyCharacteristic;
    /** Devices connected to the server, by address. */
    public final ConcurrentHashMap connectedDevices =
        new ConcurrentHashMap<String, BluetoothDevice>();

    /** A synchronized map kept in access order. */
    public final Map lruCache =
        Collections.synchronizedMap(
            new DeviceLruMap(16, 0.75f, true));
    /** Guards setting the value and notifying before API 33. */
    public final Object notifyLock = new Object();

    /**
     * While true, closeServerIfIdle leaves the server open even when no device is connected.
     */
    public volatile boolean keepServer;

    public PluginState pluginState;

    public final GattCallback gattClientCallback = new GattCallback(this);
    /**
     * Handed to openGattServer in startBluetooth, so every server opened reports to this same
     * instance.
     */
    public final GattServerEvents gattServerCallback = new GattServerEvents(this);

    /**
     * Tears down the client side for one address: a connect still waiting is rejected with "gone",
     * its scan result and remote entry are dropped, and its queued sends are failed before the
     * connection is closed.
     */
    public void disconnect(String address) {
        Invoke pending = (Invoke) connectInvokes.remove(address);
        if (pending != null) {
            try {
                pending.reject("gone");
            } catch (Throwable ignored) {
            }
        }
        seenDevices.remove(address);
        remoteStates.remove(address);
        // Only role 0 sends are failed here, so notifications queued for the same address as
        // server stay in their queue.
        failPendingWrites(0, address);
        BluetoothGatt gatt =
            (BluetoothGatt) gattClients.remove(address);
        if (gatt != null) {
            // disconnect and close sit in separate try blocks, so a throwing disconnect still lets
            // the connection be closed; because the connection was already removed from
            // gattClients, a later client send finds none and fails with "gone".
            try {
                gatt.disconnect();
            } catch (Throwable ignored) {
            }
            try {
                gatt.close();
            } catch (Throwable ignored) {
            }
        }
    }

    /** Answers a send, resolving it when it was accepted and rejecting it otherwise. */
    public static void answerSend(PendingWrite write, boolean accepted) {
        // Maps the flag to the error form: false becomes "failed", and true becomes null, which
        // resolves.
        answerSend(write, accepted ? null : "failed");
    }

    /** Resolves the send when error is null and rejects it with the error otherwise. */
    public static void answerSend(PendingWrite write, String error) {
        // A throwing resolve or reject is logged and swallowed, so the queue code that called this
        // goes on to start the next send.
        try {
            if (error == null) write.invoke.resolve();
            else write.invoke.reject(error);
        } catch (Exception e) {
            Log.w(TAG, "a send could not be answered", e);
        }
    }

    /** Answers the waiting connect call for the address with the mtu, or rejects it with the error. */
    public static void answerConnect(BluetoothPlugin plugin, String address, int mtu, String error) {
        // The call is removed before it is answered, so a second answer for the same address finds
        // nothing and each connect call is answered at most once; on success it resolves with an
        // object holding only the mtu passed in, e.g. {"mtu": 185}.
        Invoke pending = (Invoke) plugin.connectInvokes.remove(address);
        if (pending != null) {
            try {
                if (error == null) {
                    JSObject ret = new JSObject();
                    ret.put("mtu", mtu);
                    pending.resolve(ret);
                    return;
                }
                pending.reject(error);
            } catch (Exception e) {
                Log.w(TAG, "a connect could not be answered", e);
            }
        }
    }

    /** Entry points to the native reports for the callbacks. */
    public static void onAvailable() {
        reportAvailable();
    }

    /**
     * onDown and onPeripheralReady take the role first but pass the address first, matching the
     * order the native methods declare.
     */
    public static void onDown(int role, String address) {
        reportDown(address, role);
    }

    public static void onPeripheralReady(int role, String address) {
        reportPeripheralReady(address, role);
    }

    public static void onSeen(String address) {
        reportSeen(address);
    }

    public static void onUnavailable(int reason) {
        reportUnavailable(reason);
    }

    public static void onValue(String address, int role, byte[] value) {
        reportValue(address, role, value);
    }

    /**
     * Removes the queue for the key before locking it, so an enqueueWrite holding the old state
     * sees that it is gone and fails its own send instead of adding to a queue no one drains.
     * Under the lock, it fails the send in flight and then every queued one in order, each with
     * "failed".
     */
    public void failPendingWrites(int role, String address) {
        RequestState state = (RequestState) writeQueues.remove(queueKey(role, address));
        if (state == null) return;
        synchronized (state) {
            if (state.pending != null) answerSend(state.pending, false);
            state.pending = null;
            while (!state.queue.isEmpty()) answerSend(state.queue.removeFirst(), false);
        }
    }

    /**
     * Adds a send to the queue for its port and address and, if nothing is in flight, makes it the
     * send in flight; performWrite runs only after the lock is released, so no radio call is made
     * while holding the queue's lock.
     */
    public void enqueueWrite(PendingWrite write) {
        // computeIfAbsent creates the state for a new key at most once, even when two sends race.
        RequestState state = (RequestState) writeQueues.computeIfAbsent(
            queueKey(write.port, write.address), (k) -> new RequestState());
        PendingWrite next = null;
        synchronized (state) {
            // A queue that failPendingWrites removed meanwhile is answered by no one, so this
            // send fails here like the ones it held.
            if (writeQueues.get(queueKey(write.port, write.address)) != state) {
                answerSend(write, false);
                return;
            }
            state.queue.addLast(write);
            // A pending send means one is already in flight, so this one waits, and completeWrite
            // starts it once the send ahead is answered.
            if (state.pending == null) {
                next = state.queue.removeFirst();
                state.pending = next;
            }
        }
        if (next != null) performWrite(next);
    }

    /**
     * The key combines address and role, so the same device has separate queues as client and as
     * server; e.g. queueKey(1, "X") gives "X|1", and role 0 gives "X|0".
     */
    public static String queueKey(int role, String address) {
        return address + "|" + role;
    }

    /**
     * Issues one send and answers it here only when it fails at once. Port 0 writes through the
     * client connection, and any other port notifies the server characteristic to the connected
     * device. A send issued without error stays in flight until completeWrite is called for its
     * key.
     */
    public void performWrite(PendingWrite write) {
        String error = null;
        if (write.port == 0) {
            BluetoothGatt gatt =
                (BluetoothGatt) gattClients.get(write.address);
            // A missing connection, remote entry or characteristic gives "gone" rather than
            // "failed".
            if (gatt != null) {
                CharacteristicEntry entry = (CharacteristicEntry) remoteStates.get(write.address);
                BluetoothGattCharacteristic ch =
                    entry != null
                        ? entry.characteristic : null;
                if (ch != null) {
                    // From API 33, the outcome is an int, and any nonzero value counts as
                    // "failed"; below that, a false from writeCharacteristic does.
                    if (Build.VERSION.SDK_INT >= 33) {
                        if (PackageManagerFlags.c(gatt, ch, write.data) != 0) error = "failed";
                    } else {
                        // The older API takes the value from the characteristic object, so the
                        // write type and the value are set on it just before writing.
                        ch.setWriteType(
                            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        ch.setValue(write.data);
                        if (!gatt.writeCharacteristic(ch)) error = "failed";
                    }
                } else error = "gone";
            } else error = "gone";
        } else {
            // The server and characteristic are read once into locals, so a concurrent
            // closeServerIfIdle that clears the fields cannot change them partway through this
            // send.
            BluetoothGattServer srv = gattServer;
            BluetoothGattCharacteristic ch = notifyCharacteristic;
            if (srv == null || ch == null) error = "gone";
            else {
                BluetoothDevice device =
                    (BluetoothDevice) connectedDevices.get(write.address);
                if (device == null) error = "gone";
                else if (Build.VERSION.SDK_INT >= 33) {
                    if (PackageManagerFlags.e(srv, device, ch, write.data) != 0) error = "failed";
                } else {
                    // All devices share one characteristic object whose value is set before
                    // notifying, so the lock keeps another send from replacing the value between
                    // the two calls.
                    synchronized (notifyLock) {
                        if (!ch.setValue(write.data)
                            || !srv.notifyCharacteristicChanged(device, ch, false)) {
                            error = "failed";
                        }
                    }
                }
            }
        }
        // An immediate failure answers this send and, through completeWrite, starts the next
        // queued one, which calls performWrite again; a run of failing sends drains through these
        // nested calls.
        if (error != null) {
            completeWrite(write.port, write.address, error);
        }
    }

    /**
     * Boolean form: true resolves the send in flight, and false rejects it with "failed".
     */
    public void completeWrite(int role, String address, boolean accepted) {
        completeWrite(role, address, accepted ? null : "failed");
    }

    /** Answers the send in flight with the error, or resolves it when the error is null. */
    public void completeWrite(int role, String address, String error) {
        // With no queue for the key, for instance after failPendingWrites removed it, there is
        // nothing to answer and the call does nothing.
        RequestState state = (RequestState) writeQueues.get(queueKey(role, address));
        if (state == null) return;
        PendingWrite next = null;
        synchronized (state) {
            // Under the lock, the send in flight is answered and cleared, and the next queued
            // send, if any, becomes the one in flight; it is issued after the lock is released.
            if (state.pending != null) answerSend(state.pending, error);
            state.pending = null;
            if (!state.queue.isEmpty()) {
                next = state.queue.removeFirst();
                state.pending = next;
            }
        }
        if (next != null) performWrite(next);
    }

    /** The sends waiting per address and role. */
    public final ConcurrentHashMap writeQueues =
        new ConcurrentHashMap<String, RequestState>();

    /** Starts scanning, the GATT server and advertising. Returns why it failed, if it did,
     * and whether it advertises. */
    public AdapterStatus startBluetooth() {
        // A missing service or adapter returns "no-adapter", and a disabled adapter returns "off";
        // both report advertising false and start nothing.
        BluetoothAdapter adapter = null;
        Object systemService = activity.getSystemService("bluetooth");
        BluetoothManager manager =
            systemService instanceof BluetoothManager ? (BluetoothManager) systemService : null;
        if (manager != null) {
            adapter = manager.getAdapter();
        }

        if (adapter == null) return new AdapterStatus("no-adapter", false);
        if (!adapter.isEnabled()) return new AdapterStatus("off", false);
        // The adapter is stored only after both checks pass, so a failed start leaves any earlier
        // value in place.
        bluetoothAdapter = adapter;

        boolean scan = false;
        boolean advertising = false;
        // Scanning is started only when no scan callback is stored, and a scan already running
        // counts as scanning; the filter keeps only devices advertising serviceUuid, and an
        // adapter with no LE scanner leaves scan false.
        if (scanCallback == null) {
            BluetoothAdapter current = bluetoothAdapter;
            BluetoothLeScanner scannerObj =
                current != null ? current.getBluetoothLeScanner() : null;
            if (scannerObj != null) {
                scanner = scannerObj;
                ScanFilter filter = new ScanFilter.Builder()
                    .setServiceUuid(new ParcelUuid(serviceUuid))
                    .build();
                ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                    .build();
                ScanResultCallback scanCb = new ScanResultCallback(this);
                // The filter is passed as a one-element list, and the callback is stored only
                // after startScan returns, so a throwing startScan leaves scanCallback null.
                scannerObj.startScan(kotlin.collections.CollectionsKt.listOf(filter), settings, scanCb);
                scanCallback = scanCb;
                scan = true;
            }
        } else {
            scan = true;
        }

        // Advertising is only started once the server is up.
        serverAndAdvertising:
        {
            // A server left from an earlier start is reused as it is. A new server gets the
            // service with a write-without-response characteristic and a notify characteristic
            // carrying the client configuration descriptor, which a remote client writes to turn
            // notifications on.
            if (gattServer == null) {
                Object serverService = activity.getSystemService("bluetooth");
                BluetoothManager serverManager =
                    serverService instanceof BluetoothManager ? (BluetoothManager) serverService : null;
                BluetoothGattServer srv =
                    serverManager != null
                        ? serverManager.openGattServer(activity, gattServerCallback)
                        : null;
                // A server that cannot be opened breaks out of the labelled block, which also
                // skips advertising, so the result reports advertising false.
                if (srv == null) {
                    break serverAndAdvertising;
                }
                BluetoothGattService service =
                    new BluetoothGattService(
                        serviceUuid,
                        BluetoothGattService.SERVICE_TYPE_PRIMARY);
                service.addCharacteristic(
                    new BluetoothGattCharacteristic(
                        writeUuid,
                        BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                        BluetoothGattCharacteristic.PERMISSION_WRITE));
                BluetoothGattCharacteristic notify =
                    new BluetoothGattCharacteristic(
                        notifyUuid,
                        BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                        BluetoothGattCharacteristic.PERMISSION_READ);
                notify.addDescriptor(
                    new BluetoothGattDescriptor(
                        clientConfigUuid,
                        BluetoothGattDescriptor.PERMISSION_READ
                            | BluetoothGattDescriptor.PERMISSION_WRITE));
                service.addCharacteristic(notify);
                // If the service cannot be added, the new server is closed before leaving the
                // block and both fields stay as they were, so a later start opens a fresh server.
                if (!srv.addService(service)) {
                    srv.close();
                    break serverAndAdvertising;
                }
                gattServer = srv;
                notifyCharacteristic = notify;
            }

            // Advertising is connectable, runs at low latency and carries only serviceUuid,
            // without device name or transmit power; as with scanning, a stored callback means it
            // already runs, and an adapter with no LE advertiser leaves advertising false.
            if (advertiseCallback == null) {
                BluetoothAdapter current = bluetoothAdapter;
                BluetoothLeAdvertiser advertiserObj =
                    current != null ? current.getBluetoothLeAdvertiser() : null;
                if (advertiserObj != null) {
                    advertiser = advertiserObj;
                    AdvertiseData data = new AdvertiseData.Builder()
                        .setIncludeDeviceName(false)
                        .setIncludeTxPowerLevel(false)
                        .addServiceUuid(new ParcelUuid(serviceUuid))
                        .build();
                    AdvertiseSettings settings =
                        new AdvertiseSettings.Builder()
                            .setConnectable(true)
                            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                            .build();
                    AdvertisingCallback callbacks = new AdvertisingCallback(this);
                    advertiserObj.startAdvertising(settings, data, callbacks);
                    advertiseCallback = callbacks;
                    advertising = true;
                }
            } else {
                advertising = true;
            }
        }
        // Scanning alone decides the error, and advertising is reported next to it; e.g. no LE
        // scanner but advertising started gives ("unsupported", true), and both running gives
        // (null, true).
        return scan
            ? new AdapterStatus(null, advertising)
            : new AdapterStatus("unsupported", advertising);
    }

    /** Closes the server when nothing is left calling on it and no one is holding it. */
    public void closeServerIfIdle() {
        // Any connected device, or keepServer being set, leaves the server open. Otherwise the
        // server is closed with errors ignored, and both fields are cleared so the next
        // startBluetooth builds a new one. Scanning and advertising are left as they are.
        if (keepServer
            || !connectedDevices.isEmpty()) {
            return;
        }
        try {
            BluetoothGattServer srv = gattServer;
            if (srv != null) srv.close();
        } catch (Throwable ignored) {
        }
        gattServer = null;
        notifyCharacteristic = null;
    }

    /** The args for each command. */
    @InvokeArg
    public static final class RoleArgs {
        public String address;
        /**
         * A role left out of the call stays at Java's default of 0.
         */
        private int role;

        public final String getAddress() {
            return address;
        }

        public final void setAddress(String address) {
            this.address = address;
        }

        public final int getRole() {
            return role;
        }

        public final void setRole(int role) {
            this.role = role;
        }
    }

    @InvokeArg
    public static final class SendArgs {
        public String address;
        private int role;
        public String value;

        public final String getAddress() {
            return address;
        }

        public final void setAddress(String address) {
            this.address = address;
        }

        public final int getRole() {
            return role;
        }

        public final void setRole(int role) {
            this.role = role;
        }

        public final String getValue() {
            return value;
        }

        public final void setValue(String value) {
            this.value = value;
        }
    }

    @InvokeArg
    public static final class TuneArgs {
        public String address;
        private int role;
        /**
         * Stays false when the call leaves it out.
         */
        private boolean lowLatency;

        public final String getAddress() {
            return address;
        }

        public final void setAddress(String address) {
            this.address = address;
        }

        public final int getRole() {
            return role;
        }

        public final void setRole(int role) {
            this.role = role;
        }

        public final boolean getLowLatency() {
            return lowLatency;
        }

        public final void setLowLatency(boolean value) {
            lowLatency = value;
        }
    }

    @InvokeArg
    public static final class AddressArgs {
        public String address;

        public final String getAddress() {
            return address;
        }

        public final void setAddress(String address) {
            this.address = address;
        }
    }

    /** Reports to the native side what the radio did. */
    private static native void reportAvailable();

    private static native void reportDown(
        String address, int role);

    private static native void reportPeripheralReady(
        String address, int role);

    private static native void reportSeen(
        String address);

    private static native void reportUnavailable(
        int reason);

    private static native void reportValue(
        String address, int role, byte[] value);
}
