/*
 * Carries a single secret string as a Tauri @InvokeArg. getSecret throws
 * UninitializedPropertyAccessException until a non-null value is set, and setSecret rejects null.
 */
package app.whisper.shared;

import kotlin.jvm.internal.Intrinsics;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class BiometricSealArgs {
    public String secret;

    public final String getSecret() {
        String secret = this.secret;
        if (secret != null) {
            return secret;
        }
        Intrinsics.throwUninitializedPropertyAccessException("secret");
        throw null;
    }

    public final void setSecret(String secret) {
        Intrinsics.checkNotNullParameter(secret, "<set-?>");
        this.secret = secret;
    }
}
