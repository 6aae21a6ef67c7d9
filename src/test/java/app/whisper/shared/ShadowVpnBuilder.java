// Stand-in for the system's VPN, registered for every run in robolectric.properties: Robolectric's
// VpnService.Builder.establish() gives no descriptor; this shadow hands back a real one while the
// app has the user's VPN consent, and null without it, as the system does.
package app.whisper.shared;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /** The builder that established last and the descriptor it got. */
    public static VpnService.Builder builder;
    public static ParcelFileDescriptor tunnel;

    @RealObject
    private VpnService.Builder real;

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) {
            return null;
        }
        File device = File.createTempFile("tun", null);
        device.deleteOnExit();
        builder = real;
        tunnel = ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE);
        return tunnel;
    }
}
