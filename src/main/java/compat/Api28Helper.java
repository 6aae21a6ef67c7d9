package compat;

import android.security.keystore.KeyGenParameterSpec;

/** Calls that exist from API 28 (P) on. */
public final class Api28Helper {
    public static KeyGenParameterSpec.Builder setStrongBoxBacked(KeyGenParameterSpec.Builder builder) {
        return builder.setIsStrongBoxBacked(true);
    }
}
