/*
 * Builds the device's VPN interface for one tunnel generation and answers with its file
 * descriptor. As a no-argument Kotlin function it checks VPN consent, records the generation with
 * WhisperVpnService, starts the service and fills its Builder with addresses, routes, DNS and MTU,
 * then hands the established descriptor to the service to hold. Consent found missing, before or
 * during, ends in a VpnPermissionLostException.
 */
package app.whisper.shared;

import android.content.Context;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import app.tauri.plugin.JSObject;
import app.whisper.biometric.ServiceLauncher;
import app.whisper.biometric.VpnPermissionLostException;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Establishes the tunnel of one generation: the VPN service in the foreground, the interface with
 * the given addresses, routes, DNS server and MTU. Resolves with the tunnel's file descriptor.
 */
public final class VpnEstablishTask extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public final TunnelPlugin.EstablishArgs args;
    public final TunnelPlugin plugin;

    public VpnEstablishTask(TunnelPlugin.EstablishArgs args, TunnelPlugin plugin) {
        super(0);
        this.args = args;
        this.plugin = plugin;
    }

    @Override
    public Object invoke() {
        Context context = plugin.activity.getApplicationContext();
        // prepare returns an intent while consent is missing, and without consent establish cannot
        // succeed.
        if (VpnService.prepare(context) != null) {
            throw new VpnPermissionLostException();
        }
        WhisperVpnService.claimGeneration(args.getGeneration());
        WhisperVpnService service = ServiceLauncher.startVpnService(context);
        // Builder is an inner class of VpnService, so it is made from the running service
        // instance.
        VpnService.Builder builder = service.new Builder();
        if (args.getV4() != null) {
            add(builder, args.getV4(), false);
        }
        if (args.getV6() != null) {
            add(builder, args.getV6(), false);
        }
        for (String route : args.getRoutes()) {
            add(builder, route, true);
        }
        if (args.getDns() != null) {
            builder.addDnsServer(parse(args.getDns()));
        }
        builder.setMtu(args.getMtu());
        // No descriptor comes back when the consent was revoked meanwhile.
        ParcelFileDescriptor tunnel = builder.establish();
        if (tunnel == null) {
            throw new VpnPermissionLostException();
        }
        service.hold(args.getGeneration(), tunnel);
        return new JSObject().put("fd", tunnel.getFd());
    }

    /** Adds "address/prefix"; an address without a prefix stands for itself alone. */
    private static void add(VpnService.Builder builder, String cidr, boolean route) {
        int slash = cidr.indexOf('/');
        InetAddress address = parse(slash < 0 ? cidr : cidr.substring(0, slash));
        int prefix = slash < 0 ? address.getAddress().length * 8 : Integer.parseInt(cidr.substring(slash + 1));
        if (route) {
            builder.addRoute(address, prefix);
        } else {
            builder.addAddress(address, prefix);
        }
    }

    private static InetAddress parse(String address) {
        try {
            // A literal address is parsed directly; other text is looked up as a host name, and an
            // unknown one becomes an IllegalArgumentException.
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("not an address: " + address, e);
        }
    }
}
