package app.whisper.shared;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import app.whisper.biometric.NetworkChangeCallback;
import app.whisper.biometric.NotificationHelper;
import app.whisper.biometric.SupersededException;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

/**
 * The VPN service that holds the device tunnel. ServiceLauncher.startVpnService starts it and waits
 * on startedLatch until it is in the foreground (or startFailure says why it is not).
 */
public final class WhisperVpnService extends VpnService {
    public static final Object latchLock = new Object();
    /** Counted down once the service reached the foreground; kept until the service ends. */
    public static CountDownLatch startedLatch;
    /** Why the last start did not reach the foreground, or null. */
    public static volatile Throwable startFailure;
    public static volatile WhisperVpnService runningInstance;
    /** The generation of the newest establish or stop call; older calls are superseded. */
    static long generation;

    private volatile ParcelFileDescriptor tunnel;
    private NetworkChangeCallback networkCallback;

    /** Takes the call's generation as the current one, or throws when a newer one came first. */
    static synchronized void claimGeneration(long next) {
        if (next < generation) {
            throw new SupersededException("generation " + next + " is older than " + generation);
        }
        generation = next;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        runningInstance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        CountDownLatch latch;
        try {
            NotificationHelper.createChannels(this);
            startForeground(2, WhisperKeepAlive.ongoing(this, "connection_v1", "Tunnel active"));
            synchronized (latchLock) {
                if (startedLatch == null) {
                    startedLatch = new CountDownLatch(1);
                }
                latch = startedLatch;
            }
        } catch (RuntimeException refused) {
            Log.w("WhisperTunnel", "the network service did not reach the foreground", refused);
            startFailure = refused;
            synchronized (latchLock) {
                latch = startedLatch;
            }
            stopSelf();
        }
        if (latch != null) {
            latch.countDown();
        }
        return START_NOT_STICKY;
    }

    /**
     * Holds the tunnel of the given generation in place of the one before, or closes it and throws
     * when a newer call came in while it was built.
     */
    synchronized void hold(long of, ParcelFileDescriptor next) {
        synchronized (WhisperVpnService.class) {
            if (of != generation) {
                close(next);
                throw new SupersededException("generation " + of + " was replaced while it was built");
            }
        }
        close(tunnel);
        tunnel = next;
        if (networkCallback == null) {
            networkCallback = new NetworkChangeCallback(this);
            NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build();
            getSystemService(ConnectivityManager.class).registerNetworkCallback(request, networkCallback);
        }
    }

    /** Closes the tunnel and stops watching the networks. */
    synchronized void closeTunnel() {
        close(tunnel);
        tunnel = null;
        if (networkCallback != null) {
            getSystemService(ConnectivityManager.class).unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
    }

    private static void close(ParcelFileDescriptor descriptor) {
        if (descriptor == null) {
            return;
        }
        try {
            descriptor.close();
        } catch (IOException e) {
            Log.w("WhisperTunnel", "the tunnel did not close", e);
        }
    }

    /** Reports a change of the underlying networks while the service's tunnel is up. */
    public static void onNetworkChanged(WhisperVpnService service) {
        if (service.tunnel != null) {
            TunnelPlugin.onNetworkChanged();
        }
    }

    @Override
    public void onRevoke() {
        closeTunnel();
        TunnelPlugin.onRevoked();
        super.onRevoke();
    }

    @Override
    public void onDestroy() {
        closeTunnel();
        synchronized (latchLock) {
            startedLatch = null;
        }
        if (runningInstance == this) {
            runningInstance = null;
        }
        super.onDestroy();
    }
}
