/*
 * A connectivity callback that forwards four kinds of network event to one static handler,
 * together with the VPN service it was built with: a network appearing, one being lost, and
 * changes to capabilities or link properties.
 */
package app.whisper.biometric;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import app.whisper.shared.WhisperVpnService;

/** Tells the VPN service about every change of the networks it watches. */
public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
	public final WhisperVpnService vpnService;

	public NetworkChangeCallback(WhisperVpnService vpnService) {
		this.vpnService = vpnService;
	}

	@Override
	public void onAvailable(Network network) {
		// The network argument is dropped in every callback; the handler receives only the
		// service.
		WhisperVpnService.onNetworkChanged(vpnService);
	}

	@Override
	public void onLost(Network network) {
		WhisperVpnService.onNetworkChanged(vpnService);
	}

	@Override
	public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
		WhisperVpnService.onNetworkChanged(vpnService);
	}

	@Override
	public void onLinkPropertiesChanged(Network network, LinkProperties properties) {
		WhisperVpnService.onNetworkChanged(vpnService);
	}
}
