// Stand-in for androidx.biometric.BiometricManager under the shrunk name its callers use; the check
// is handed on to the platform BiometricManager.
package A2;

import android.hardware.biometrics.BiometricManager;
import android.os.Build;

public final class g_2 {
    public final I.d_2 a;

    public g_2(I.d_2 injector) {
        this.a = injector;
    }

    /** canAuthenticate(authenticators): 0 ready, 11 none enrolled, 12 no hardware, ... */
    public int u(int authenticators) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return 12;
        BiometricManager manager = a.a.getSystemService(BiometricManager.class);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return manager.canAuthenticate();
        return manager.canAuthenticate(authenticators);
    }
}
