/*
 * Stores one secret encrypted under an RSA key pair in the Android keystore whose private key only
 * a strong biometric unlocks, and recovers it through the platform prompt. Each command hands its
 * work to one background thread, so status, seal, open and forget run one at a time in the order
 * they arrive. The helpers below give that work the keystore, the key, the sealed file in the
 * no-backup folder and the prompt, whose outcome goes to a BiometricPromptCallback. Failures reach
 * the page as short reason strings.
 */
package app.whisper.shared;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import app.tauri.annotation.Command;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.Plugin;

import app.whisper.biometric.BiometricPromptCallback;
import app.whisper.biometric.BiometricTask;
import app.whisper.biometric.CipherTask;
import app.whisper.biometric.PluginException;
import app.whisper.biometric.StopTask;

import codec.Base64Codec;

import java.io.File;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * Keeps a short secret sealed under an RSA key in the Android keystore that only a strong
 * biometric unlocks: status, seal, open and forget.
 */
@TauriPlugin
public final class BiometricPlugin extends Plugin {
    /**
     * Also names the worker thread and tags the log lines.
     */
    private static final String TAG = "WhisperBiometric";
    /**
     * The key pair's alias; generateKey makes it and forgetStore deletes the entry by the same
     * name.
     */
    private static final String ALIAS = "whisper.biometric";

    /** OAEP with SHA-256; MGF1 keeps SHA-1, the only MGF1 digest the keystore takes on every release. */
    public static final AlgorithmParameterSpec OAEP =
        new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);

    public final Activity activity;
    /** The page's view, focused again once the prompt is gone. */
    public View webView;
    /**
     * A single worker thread: calls queue up in arrival order, and the daemon flag keeps the idle
     * thread from holding the process alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, TAG);
        thread.setDaemon(true);
        return thread;
    });

    public BiometricPlugin(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    /** Resolves {state, kind, stored}. */
    @Command
    public final void status(Invoke invoke) {
        // The keystore and file work happens on the worker, off the thread that delivered the
        // call.
        executor.execute(new StopTask(0, new BiometricTask(this, invoke, 1), invoke));
    }

    /** Seals {secret} under the biometric key, making the key when absent. */
    @Command
    public final void seal(Invoke invoke) {
        BiometricSealArgs args = (BiometricSealArgs) invoke.a(BiometricSealArgs.class);
        executor.execute(new StopTask(0, new CipherTask(args, this, invoke), invoke));
    }

    /** Shows the prompt ({title, cancel}) and resolves {secret} once it succeeds. */
    @Command
    public final void open(Invoke invoke) {
        BiometricOpenArgs args = (BiometricOpenArgs) invoke.a(BiometricOpenArgs.class);
        executor.execute(new StopTask(0, new CipherTask(this, invoke, args), invoke));
    }

    /** Removes the sealed file and the key. */
    @Command
    public final void forget(Invoke invoke) {
        executor.execute(new StopTask(0, new BiometricTask(this, invoke, 0), invoke));
    }

    /** Runs a plugin call; a PluginException answers its message, any other failure "failed". */
    public static void runGuarded(kotlin.jvm.functions.Function0 call, Invoke invoke) {
        // Any Throwable is caught, Errors included, so a failure is reported through invoke
        // instead of escaping the worker thread.
        try {
            call.invoke();
        } catch (Throwable failure) {
            // A PluginException's message goes out as is and unlogged; anything else is logged
            // with its stack trace and reduced to "failed", so no internal detail reaches the
            // page.
            if (failure instanceof PluginException) {
                invoke.b(((PluginException) failure).message);
                return;
            }
            Log.w(TAG, "the biometric call failed", failure);
            invoke.b("failed");
        }
    }

    public KeyStore keyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The Android keystore must be loaded, with null parameters, before an alias can be read
        // or deleted.
        keyStore.load(null);
        return keyStore;
    }

    /** The sealed secret, in Base64, kept out of backups. */
    public File blob() {
        // getNoBackupFilesDir keeps the file out of automatic backup and restore.
        return new File(activity.getNoBackupFilesDir(), "whisper.biometric");
    }

    public void write(byte[] sealed) throws Exception {
        Base64Codec.encode(blob(), sealed);
    }

    /** An RSA pair for decryption with OAEP/SHA-256, usable only after a strong biometric. */
    public void generateKey() throws Exception {
        // Decrypt only: encrypting needs just the public key, which the keystore hands out without
        // any authentication.
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_DECRYPT)
            .setKeySize(2048)
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
            .setUserAuthenticationRequired(true)
            .setInvalidatedByBiometricEnrollment(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Timeout 0 means each decryption needs its own strong-biometric authentication, bound
            // to the cipher given to the prompt; below API 30 only setUserAuthenticationRequired
            // applies.
            builder.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG);
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
        generator.initialize(builder.build());
        generator.generateKeyPair();
    }

    @SuppressWarnings("deprecation")
    public boolean isHardwareBacked(PrivateKey key) {
        try {
            // Asks the keystore's KeyFactory for KeyInfo; a key outside secure hardware, or any
            // failure along the way, answers false.
            KeyInfo info = KeyFactory.getInstance(key.getAlgorithm(), "AndroidKeyStore").getKeySpec(key, KeyInfo.class);
            return info.isInsideSecureHardware();
        } catch (Exception e) {
            Log.w(TAG, e.getClass().getName());
            return false;
        }
    }

    public void forgetStore() throws Exception {
        // The file goes first, then the key; a missing file or alias is skipped, so with neither
        // present nothing changes.
        blob().delete();
        KeyStore keyStore = keyStore();
        if (keyStore.containsAlias(ALIAS)) keyStore.deleteEntry(ALIAS);
    }

    /** The biometric hardware the device has: fingerprint, face, iris or none. */
    public String kind() {
        PackageManager packages = activity.getPackageManager();
        // Checked in this order, so a device with both fingerprint and face reports fingerprint;
        // the face and iris features exist only from API 29, below which such a device reports
        // none.
        if (packages.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) return "fingerprint";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (packages.hasSystemFeature(PackageManager.FEATURE_FACE)) return "face";
            if (packages.hasSystemFeature(PackageManager.FEATURE_IRIS)) return "iris";
        }
        return "none";
    }

    /** A prompt error code as the page's short reason. */
    public String codeFor(int errorCode) {
        // Example: LOCKOUT_PERMANENT, after too many failed tries, gives lockout, while
        // BIOMETRIC_ERROR_TIMEOUT, like any code not listed, gives failed.
        switch (errorCode) {
            case BiometricPrompt.BIOMETRIC_ERROR_CANCELED:
            case BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED:
                return "cancelled";
            case BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT:
            case BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT_PERMANENT:
                return "lockout";
            case BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS:
                return "not_enrolled";
            case BiometricPrompt.BIOMETRIC_ERROR_HW_UNAVAILABLE:
            case BiometricPrompt.BIOMETRIC_ERROR_HW_NOT_PRESENT:
                return "unavailable";
            default:
                return "failed";
        }
    }

    /** Shows the platform prompt for the cipher; its outcome goes to a BiometricPromptCallback. */
    public void prompt(Invoke invoke, BiometricOpenArgs args, Cipher cipher, byte[] sealed) {
        // Found before the prompt covers the page; it is null when the window holds no WebView.
        webView = findWebView(activity.getWindow().getDecorView());
        // One callback serves every way out: the early error below, the negative button, a
        // platform error and success.
        BiometricPromptCallback callback = new BiometricPromptCallback(new AtomicBoolean(), sealed, invoke, this);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            // Below API 28 BiometricPrompt does not exist, so the callback gets the not-present
            // code at once and no prompt is shown.
            callback.z(BiometricPrompt.BIOMETRIC_ERROR_HW_NOT_PRESENT, null);
            return;
        }
        // The main executor runs the button and prompt callbacks on the UI thread, not on the
        // plugin's worker.
        Executor executor = activity.getMainExecutor();
        // BiometricPrompt requires a negative button unless device credentials are allowed;
        // pressing it reports a user cancel with the button's label as the reason.
        BiometricPrompt.Builder builder = new BiometricPrompt.Builder(activity)
            .setTitle(args.getTitle())
            .setNegativeButton(args.getCancel(), executor,
                (dialog, which) -> callback.z(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, args.getCancel()));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From API 30 only strong biometrics may answer, matching what the key itself
            // requires.
            builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        }
        // The CryptoObject binds the authentication to this cipher, so only a success unlocks it
        // for decryption.
        builder.build().authenticate(new BiometricPrompt.CryptoObject(cipher), new CancellationSignal(), executor,
            new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int code, CharSequence reason) {
                    // Errors, the system's own cancels included, pass their code and text on
                    // unchanged.
                    callback.z(code, reason);
                }

                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    // The prompt authorizes the very cipher it was given.
                    callback.A(new p.q_2(new B.j(cipher)));
                }
            });
    }

    /**
     * Depth-first over the view tree in child order: the first WebView found wins, and null means
     * none.
     */
    private static View findWebView(View view) {
        if (view instanceof WebView) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findWebView(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
