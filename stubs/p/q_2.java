// Stand-in for androidx.biometric.BiometricPrompt.AuthenticationResult under the shrunk name its
// callers use.
package p;

public final class q_2 {
    /** The crypto object the prompt authorized. */
    public final B.j a;

    public q_2(B.j crypto) {
        this.a = crypto;
    }
}
