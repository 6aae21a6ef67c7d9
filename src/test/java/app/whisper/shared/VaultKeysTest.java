/*
 * Checks VaultKeys.secret and delete against the Android keystore. secret gives 32 bytes that stay
 * the same for one identity, differ between identities, and are kept under the alias whisper.vault
 * followed by the identity in lowercase hex, so {10, -1} becomes whisper.vault.0aff. In place of a
 * secret it answers one of the one-byte arrays below.
 */
package app.whisper.shared;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.whisper.AppHost;

import java.security.Key;
import java.security.KeyStore;
import java.security.Security;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class VaultKeysTest {
    /**
     * Returned when no key exists for the identity and secret is called with false, including
     * after delete.
     */
    private static final byte[] MISSING = {1};
    /**
     * Returned when the keystore or the key under the alias cannot be used.
     */
    private static final byte[] UNAVAILABLE = {2};
    private KeyStore keyStore;

    @Before
    public void startApp() throws Exception {
        AppHost.start();
        keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // Keys left by earlier tests are deleted, so every test starts with an empty keystore.
        for (String alias : Collections.list(keyStore.aliases())) keyStore.deleteEntry(alias);
    }

    @Test
    public void secretIsStablePerIdentityAndDeleteRemovesIt() throws Exception {
        byte[] identity = {10, -1};
        byte[] secret = VaultKeys.secret(identity, true);
        assertEquals(32, secret.length);
        // With false the existing key is read rather than made.
        assertArrayEquals(secret, VaultKeys.secret(identity, false));
        assertFalse(Arrays.equals(secret, VaultKeys.secret(new byte[] {11}, true)));
        assertTrue(keyStore.containsAlias("whisper.vault.0aff"));
        // The stand-in has no StrongBox, so the key came from the fallback, in the TEE.
        assertTrue(ShadowLog.getLogsForTag("WhisperVaultKey").stream().anyMatch(log -> log.msg.equals("vault key made: tee")));

        VaultKeys.delete(identity);
        assertFalse(keyStore.containsAlias("whisper.vault.0aff"));
        assertArrayEquals(MISSING, VaultKeys.secret(identity, false));
    }

    @Test
    public void missingAndUnavailableAnswers() throws Exception {
        assertArrayEquals(MISSING, VaultKeys.secret(new byte[] {7}, false));
        assertFalse(keyStore.containsAlias("whisper.vault.07"));

        // An alias whose key is not a secret key is not replaced by a new one.
        Key unreadable = new Key() {
            @Override public String getAlgorithm() { return "none"; }
            @Override public String getFormat() { return null; }
            @Override public byte[] getEncoded() { return null; }
        };
        keyStore.setKeyEntry("whisper.vault.08", unreadable, null, null);
        // A non-secret key under the alias yields UNAVAILABLE, and the same key object stays in
        // place.
        assertArrayEquals(UNAVAILABLE, VaultKeys.secret(new byte[] {8}, true));
        assertTrue(keyStore.getKey("whisper.vault.08", null) == unreadable);

        Security.removeProvider("AndroidKeyStore");
        try {
            assertArrayEquals(UNAVAILABLE, VaultKeys.secret(new byte[] {9}, true));
        } finally {
            // Reinstalls the provider even when the assertion fails, so later tests still find the
            // keystore.
            keystore.AndroidKeyStoreProvider.install();
        }
    }
}
