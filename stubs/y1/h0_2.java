// Stand-in for androidx.biometric.BiometricPrompt.AuthenticationCallback under the shrunk name its
// callers use: z is onAuthenticationError, A is onAuthenticationSucceeded.
package y1;

public abstract class h0_2 {
    public void z(int code, CharSequence reason) {}

    public void A(p.q_2 result) {}
}
