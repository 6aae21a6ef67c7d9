package compat;

import android.security.keystore.KeyGenParameterSpec;

// SKELETON written by the lead; the biometric helper fills it in.
public final class Api28Helper {
    public static KeyGenParameterSpec.Builder setStrongBoxBacked(KeyGenParameterSpec.Builder builder) { throw new UnsupportedOperationException(); }
}
