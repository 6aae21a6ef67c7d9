/*
 * Derives a 32-byte secret per identity with HMAC-SHA256, keyed by an Android Keystore key whose
 * alias comes from the identity. The secret itself is never stored. secret() loads that key and
 * derives from it, mints a new key when allowed, or returns a one-byte status array. mint() tries
 * StrongBox first and then default backing. After each failed attempt it removes any entry left
 * under the alias. delete() drops the key, which makes every secret tied to that identity
 * unrecoverable.
 */
package app.whisper.shared

import compat.Api28Helper
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.util.Log
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory

// The vault secret is a domain-separated HMAC over a non-extractable Keystore
// key. StrongBox is tried first where the platform supports it; otherwise the
// key falls back to whatever backing the device offers.
object VaultKeys {
    private const val TAG = "WhisperVaultKey"
    private val LABEL = "whisper/vault/device/v1".encodeToByteArray()

    @JvmStatic
    fun secret(identity: ByteArray, mayCreate: Boolean): ByteArray = try {
        val keyStore = keyStore()
        val alias = alias(identity)
        val key = keyStore.getKey(alias, null) as? SecretKey
        when {
            key != null -> derive(key, identity)
            // The alias exists but does not load as a SecretKey, so it is reported as unavailable
            // and never overwritten by a new key.
            keyStore.containsAlias(alias) -> UNAVAILABLE
            !mayCreate -> MISSING
            else -> mint(keyStore, alias, identity)
        }
    } catch (e: Throwable) {
        // Only the exception class is logged, never its message. Every failure, including one
        // rethrown from mint, ends as UNAVAILABLE.
        Log.w(TAG, e::class.java.name)
        UNAVAILABLE
    }

    @JvmStatic
    fun delete(identity: ByteArray) {
        // This does nothing when the alias is absent, and it swallows all Keystore errors.
        try {
            val keyStore = keyStore()
            val alias = alias(identity)
            if (keyStore.containsAlias(alias)) keyStore.deleteEntry(alias)
        } catch (_: Throwable) {
        }
    }

    private fun mint(keyStore: KeyStore, alias: String, identity: ByteArray): ByteArray {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                return attempt(alias, identity, strongBox = true)
            } catch (_: Throwable) {
                // A failed StrongBox generation may leave an entry behind, so it is removed before
                // the retry reuses the same alias.
                deleteQuietly(keyStore, alias)
            }
        }
        return try {
            attempt(alias, identity, strongBox = false)
        } catch (e: Throwable) {
            deleteQuietly(keyStore, alias)
            throw e
        }
    }

    private fun attempt(alias: String, identity: ByteArray, strongBox: Boolean): ByteArray {
        val key = generate(alias, strongBox)
        // The MAC is derived before logging, so a key that cannot sign fails the attempt and
        // triggers the fallback or cleanup.
        val secret = derive(key, identity)
        Log.i(TAG, "vault key made: ${level(key)}")
        return secret
    }

    private fun generate(alias: String, strongBox: Boolean): SecretKey {
        val spec = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
            .setKeySize(256)
            .apply {
                // StrongBox is requested only on API 28 or later, and only on the first attempt.
                if (strongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) Api28Helper.setStrongBoxBacked(this)
            }.build()
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256, "AndroidKeyStore")
            .apply { init(spec) }
            .generateKey()
    }

    private fun derive(key: SecretKey, identity: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            init(key)
            // The label is prepended to the identity, which separates this MAC from any other use
            // of the same key.
            doFinal(LABEL + identity)
        }

    private fun keyStore(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    private fun alias(identity: ByteArray): String = buildString {
        append("whisper.vault.")
        identity.forEachIndexed { index, byte ->
            if (index > 0) append("")
            // Each byte becomes two lowercase hex digits. For example, bytes 0x0A 0xFF give
            // "whisper.vault.0aff".
            append(byte.toInt().and(0xff).toString(16).padStart(2, '0'))
        }
    }

    private fun level(key: SecretKey): String = try {
        val factory = SecretKeyFactory.getInstance(key.algorithm, "AndroidKeyStore")
        val info = factory.getKeySpec(key, KeyInfo::class.java) as KeyInfo
        // securityLevel exists only from API 31. Older versions expose just a secure-hardware
        // flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            when (info.securityLevel) {
                KeyProperties.SECURITY_LEVEL_UNKNOWN_SECURE -> "secure"
                KeyProperties.SECURITY_LEVEL_STRONGBOX -> "strongbox"
                KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT -> "tee"
                KeyProperties.SECURITY_LEVEL_SOFTWARE -> "software"
                else -> "unknown"
            }
        } else {
            @Suppress("DEPRECATION")
            if (info.isInsideSecureHardware) "secure" else "software"
        }
    } catch (e: Throwable) {
        Log.w(TAG, e::class.java.name)
        "unknown"
    }

    private fun deleteQuietly(keyStore: KeyStore, alias: String) {
        try {
            if (keyStore.containsAlias(alias)) keyStore.deleteEntry(alias)
        } catch (_: Throwable) {
        }
    }

    /**
     * These are one byte long, unlike the 32-byte HMAC output, so callers can tell status values
     * from secrets by their length.
     */
    private val MISSING = byteArrayOf(1)
    private val UNAVAILABLE = byteArrayOf(2)
}
