/*
 * Exercises the "biometric" plugin through AppHost against Robolectric shadows of the Android
 * keystore, BiometricManager and BiometricPrompt. Each test starts a fresh activity, empties the
 * AndroidKeyStore and marks biometrics enrolled. It then drives the status, seal, open and forget
 * commands. Both the answer and the side effects are checked: the keystore alias
 * "whisper.biometric" and the file of the same name in the no-backup directory. A secret must be
 * sealed before status reports it stored or open shows a prompt, and open answers only after the
 * shadow prompt is resolved.
 */
package app.whisper.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;

import app.whisper.AppHost;
import app.whisper.beta.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
public class BiometricPluginTest {
    /**
     * Arguments for open; the prompt test checks that the title and negative button text come from
     * these two fields.
     */
    private static final String OPEN = "{\"title\":\"Unlock the vault\",\"cancel\":\"Not now\"}";
    private MainActivity activity;
    private KeyStore keyStore;

    @Before
    public void startApp() throws Exception {
        activity = AppHost.start();
        keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // Removes every alias so a key from an earlier test cannot make status report stored or
        // let open decrypt.
        for (String alias : Collections.list(keyStore.aliases())) keyStore.deleteEntry(alias);
        // Enrolled by default; only the unavailable test switches this off.
        biometrics(true);
    }

    private void biometrics(boolean enrolled) {
        ((ShadowBiometricManager) Shadow.extract(activity.getSystemService(BiometricManager.class))).setCanAuthenticate(enrolled);
    }

    private AppHost.Answer call(String command, String args) {
        // Used for commands expected to answer without a prompt; open, which stays pending, goes
        // through AppHost.call in openToPrompt.
        return AppHost.run(activity, "biometric", command, args);
    }

    private File blob() {
        return new File(activity.getNoBackupFilesDir(), "whisper.biometric");
    }

    private void seal(String secret) {
        AppHost.Answer answer = call("seal", "{\"secret\":\"" + secret + "\"}");
        // The answer's text is the failure message, so a failed seal shows its error.
        assertTrue(answer.toString(), answer.answered && answer.error == null);
    }

    /** Runs open until the prompt shows (or an early answer comes). */
    private AppHost.Answer openToPrompt() throws InterruptedException {
        AppHost.Answer answer = AppHost.call(activity, "biometric", "open", OPEN);
        // Polls at most 500 times with 10 ms sleeps, about five seconds, idling the main looper
        // each round. It stops as soon as a prompt is current or open has already answered, for
        // example with an error.
        for (int i = 0; i < 500 && ShadowBiometricPrompt.getCurrentPrompt() == null && !answer.answered; i++) {
            AppHost.idle();
            Thread.sleep(10);
        }
        return answer;
    }

    @Test
    public void statusReportsReadyAndKind() throws Exception {
        // Declaring the fingerprint feature is what makes status report kind "fingerprint".
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        AppHost.Answer answer = call("status", null);
        assertEquals("ready", answer.data.getString("state"));
        assertEquals("fingerprint", answer.data.getString("kind"));
        assertFalse(answer.data.getBoolean("stored"));
    }

    @Test
    public void statusUnavailableAndStoredNeedsBothFileAndKey() throws Exception {
        biometrics(false);
        assertEquals("unavailable", call("status", null).data.getString("state"));
        // Seal still succeeds here although biometrics were just reported unavailable.
        seal("abc");
        assertTrue(call("status", null).data.getBoolean("stored"));
        // Stored needs both parts: deleting the file alone, or later the key alone, turns it
        // false.
        assertTrue(blob().delete());
        assertFalse(call("status", null).data.getBoolean("stored"));
        seal("abc");
        keyStore.deleteEntry("whisper.biometric");
        assertFalse(call("status", null).data.getBoolean("stored"));
    }

    @Test
    public void sealStoresTheSecretEncrypted() throws Exception {
        seal("hunter2");
        assertTrue(keyStore.containsAlias("whisper.biometric"));
        // The file is Base64 text: a 256-byte block gives 4 × ceil(256 / 3) = 4 × 86 = 344
        // characters, padding included.
        String stored = new String(Files.readAllBytes(blob().toPath()), "US-ASCII");
        // Base64 of a 2048-bit RSA block, not the secret.
        assertEquals(344, stored.length());
        assertFalse(stored.contains("hunter2"));
    }

    @Test
    public void sealTakesOneTo128Utf8Bytes() {
        // An empty secret is below the one-byte minimum.
        assertEquals("failed", call("seal", "{\"secret\":\"\"}").error);
        // 43 euro signs are 43 characters but 129 bytes.
        assertEquals("failed", call("seal", "{\"secret\":\"" + "\u20ac".repeat(43) + "\"}").error);
        // Neither rejected seal may leave a file behind.
        assertFalse(blob().exists());
        // 64 × é at two UTF-8 bytes each is exactly 128 bytes, the largest accepted size.
        seal("\u00e9".repeat(64));
    }

    @Test
    public void sealDropsAKeyOutsideSecureHardware() throws Exception {
        // A static flag outlives the test, so the finally block restores it even if the assertion
        // fails.
        keystore.AndroidKeyStoreProvider.secureHardware = false;
        try {
            assertEquals("unavailable", call("seal", "{\"secret\":\"abc\"}").error);
        } finally {
            keystore.AndroidKeyStoreProvider.secureHardware = true;
        }
        // The key made outside secure hardware is deleted again and no file is written.
        assertFalse(keyStore.containsAlias("whisper.biometric"));
        assertFalse(blob().exists());
    }

    @Test
    public void openShowsThePromptAndResolvesTheSecret() throws Exception {
        seal("hunter2 \u00e9");
        AppHost.Answer answer = openToPrompt();
        BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
        assertNotNull(answer.toString(), prompt);
        assertEquals("Unlock the vault", prompt.getTitle());
        assertEquals("Not now", prompt.getNegativeButtonText());
        // The command stays pending while the prompt is on screen.
        assertFalse(answer.answered);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // Idling lets the success callback deliver the decrypted secret to the answer.
        AppHost.idle();
        assertNull(answer.error);
        // Non-ASCII text survives the seal and open round trip unchanged.
        assertEquals("hunter2 \u00e9", answer.data.getString("secret"));
    }

    @Test
    public void openAnswersAPromptErrorWithItsCode() throws Exception {
        seal("abc");
        AppHost.Answer answer = openToPrompt();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "too many");
        AppHost.idle();
        // The prompt's numeric error is answered by name rather than by code.
        assertEquals("lockout", answer.error);
    }

    @Test
    public void openWithoutUsableKeyOrFileIsInvalidated() throws Exception {
        // Three broken states each fail before any prompt: nothing sealed, the key deleted, and a
        // file whose space and "!" fall outside the Base64 alphabet.
        assertEquals("invalidated", call("open", OPEN).error);
        seal("abc");
        keyStore.deleteEntry("whisper.biometric");
        assertEquals("invalidated", call("open", OPEN).error);
        seal("abc");
        Files.write(blob().toPath(), "not base64 !".getBytes("US-ASCII"));
        assertEquals("invalidated", call("open", OPEN).error);
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
    }

    @Test
    public void forgetRemovesFileAndKey() throws Exception {
        seal("abc");
        AppHost.Answer answer = call("forget", null);
        // Forget answers without error and leaves neither the file nor the key.
        assertTrue(answer.answered);
        assertNull(answer.error);
        assertFalse(blob().exists());
        assertFalse(keyStore.containsAlias("whisper.biometric"));
    }
}
