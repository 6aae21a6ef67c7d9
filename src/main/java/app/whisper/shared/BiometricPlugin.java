package app.whisper.shared;

import android.app.Activity;
import android.view.View;

import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.Plugin;

import java.io.File;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;

// SKELETON written by the lead so the Kotlin sources compile; the biometric helper fills it in.
@TauriPlugin
public final class BiometricPlugin extends Plugin {
    public static AlgorithmParameterSpec OAEP;
    public final Activity activity;
    public View webView;

    public BiometricPlugin(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    public KeyStore keyStore() throws Exception { throw new UnsupportedOperationException(); }

    public File blob() { throw new UnsupportedOperationException(); }

    public void write(byte[] sealed) throws Exception { throw new UnsupportedOperationException(); }

    public void generateKey() throws Exception { throw new UnsupportedOperationException(); }

    public boolean isHardwareBacked(PrivateKey key) { throw new UnsupportedOperationException(); }

    public void forgetStore() throws Exception { throw new UnsupportedOperationException(); }

    public String kind() { throw new UnsupportedOperationException(); }

    public String codeFor(int errorCode) { throw new UnsupportedOperationException(); }

    public void prompt(Invoke invoke, BiometricOpenArgs args, Cipher cipher, byte[] sealed) { throw new UnsupportedOperationException(); }

    public static void runGuarded(kotlin.jvm.functions.Function0 call, Invoke invoke) { throw new UnsupportedOperationException(); }
}
