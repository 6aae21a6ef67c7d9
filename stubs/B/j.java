// Stand-in for androidx.biometric.BiometricPrompt.CryptoObject under the shrunk name its callers use.
package B;

import javax.crypto.Cipher;

public final class j {
    /** The cipher. */
    public final Cipher n;

    public j(Cipher cipher) {
        this.n = cipher;
    }
}
