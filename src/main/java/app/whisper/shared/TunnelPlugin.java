/*
 * Bridges the page to Android's VPN service. consent resolves at once when permission is already
 * held, and otherwise opens the system dialog, whose answer returns through consentResult to the
 * same call. establish and stop pass their parsed arguments to tasks run on a new thread named
 * tunnel-plugin, so each command returns before the work ends. The static onRevoked and
 * onNetworkChanged forward events into native methods without needing a plugin instance.
 */
package app.whisper.shared;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import app.tauri.annotation.ActivityCallback;
import app.tauri.annotation.Command;
import app.tauri.annotation.InvokeArg;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSArray;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.Plugin;

import app.whisper.biometric.ServiceLauncher;
import app.whisper.biometric.StopTask;

import org.json.JSONArray;

@TauriPlugin
public final class TunnelPlugin extends Plugin {

    public final Activity activity;

    public TunnelPlugin(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    /**
     * Resolves the pending consent call; granted is true only when result.l equals
     * Activity.RESULT_OK, so a dismissed dialog gives false rather than an error.
     */
    @ActivityCallback
    private final void consentResult(Invoke invoke, d.a_2 result) {
        invoke.d(new JSObject().put("granted", result.l == Activity.RESULT_OK));
    }

    /**
     * Whether the tunnel may start. Opens the system dialog only when consent is still missing.
     */
    @Command
    public final void consent(Invoke invoke) {
        Intent intent;
        try {
            // prepare returns null when the app already holds VPN consent and an intent for the
            // system dialog otherwise; any throwable is rejected with its message, or with its
            // class name when it has none.
            intent = VpnService.prepare(activity);
        } catch (Throwable throwable) {
            invoke.b(throwable.getMessage() != null ? throwable.getMessage() : throwable.getClass().getSimpleName());
            return;
        }
        if (intent == null) {
            invoke.d(new JSObject().put("granted", true));
        } else {
            // The string must match the name of the @ActivityCallback method, so renaming
            // consentResult breaks this call.
            startActivityForResult(invoke, intent, "consentResult");
        }
    }

    /** Resolves with the DNS servers under `servers`. */
    @Command
    public final void dns(Invoke invoke) {
        JSONArray servers = new JSArray();
        Context applicationContext = activity.getApplicationContext();
        // Servers are added in the order listDnsServers yields them; an empty result resolves with
        // an empty array.
        for (String server : ServiceLauncher.listDnsServers(applicationContext)) {
            servers.put(server);
        }
        invoke.d(new JSObject().put("servers", servers));
    }

    /** Establishes the tunnel on a background thread. */
    @Command
    public final void establish(Invoke invoke) {
        EstablishArgs args = (EstablishArgs) invoke.d.g(EstablishArgs.class, invoke.c);
        VpnEstablishTask task = new VpnEstablishTask(args, this);
        // Each call starts a new thread and returns at once; the invoke is handed to StopTask
        // together with the task, and the page is answered from there.
        new Thread(new StopTask(task, invoke), "tunnel-plugin").start();
    }

    @Command
    public final void stop(Invoke invoke) {
        StopArgs args = (StopArgs) invoke.d.g(StopArgs.class, invoke.c);
        VpnStopTask task = new VpnStopTask(this, args);
        new Thread(new StopTask(task, invoke), "tunnel-plugin").start();
    }

    @InvokeArg
    public static final class StopArgs {
        private long generation;

        public final long getGeneration() {
            return this.generation;
        }

        public final void setGeneration(long generation) {
            this.generation = generation;
        }
    }

    @InvokeArg
    public static final class EstablishArgs {
        private long generation;
        public String v4;
        public String v6;
        private String dns;
        /**
         * A fresh instance starts with an MTU of 1280 and an empty route array rather than null.
         */
        private int mtu = 1280;
        private String[] routes = new String[0];

        public final long getGeneration() {
            return this.generation;
        }

        public final void setGeneration(long generation) {
            this.generation = generation;
        }

        public final String getV4() {
            return this.v4;
        }

        public final void setV4(String v4) {
            this.v4 = v4;
        }

        public final String getV6() {
            return this.v6;
        }

        public final void setV6(String v6) {
            this.v6 = v6;
        }

        public final String getDns() {
            return this.dns;
        }

        public final void setDns(String dns) {
            this.dns = dns;
        }

        public final int getMtu() {
            return this.mtu;
        }

        public final void setMtu(int mtu) {
            this.mtu = mtu;
        }

        public final String[] getRoutes() {
            return this.routes;
        }

        public final void setRoutes(String[] routes) {
            this.routes = routes;
        }

        public EstablishArgs() {}
    }

    private static final native void reportNetworkChanged();

    private static final native void reportRevoked(int reason);

    /** Reports that the tunnel was revoked. */
    public static final void onRevoked() {
        // Always passes reason 1; the native side receives no other reason from here.
        reportRevoked(1);
    }

    /** Reports that the network changed. */
    public static final void onNetworkChanged() {
        reportNetworkChanged();
    }
}
