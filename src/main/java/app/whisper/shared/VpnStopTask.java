/*
 * Tears the tunnel down and stops WhisperVpnService, answering with an empty object.
 */
package app.whisper.shared;

import android.content.Context;
import android.content.Intent;

import app.tauri.plugin.JSObject;

/** Closes the current tunnel and stops the VPN service, unless a newer generation came first. */
public final class VpnStopTask extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public final TunnelPlugin plugin;
    public final TunnelPlugin.StopArgs args;

    public VpnStopTask(TunnelPlugin plugin, TunnelPlugin.StopArgs args) {
        super(0);
        this.plugin = plugin;
        this.args = args;
    }

    @Override
    public Object invoke() {
        // The generation is claimed before closing, as VpnEstablishTask does before building.
        WhisperVpnService.claimGeneration(args.getGeneration());
        WhisperVpnService service = WhisperVpnService.runningInstance;
        // runningInstance is null when the service isn't running; stopService is still sent and
        // has no effect then.
        if (service != null) {
            service.closeTunnel();
        }
        Context context = plugin.activity.getApplicationContext();
        context.stopService(new Intent(context, WhisperVpnService.class));
        return new JSObject();
    }
}
