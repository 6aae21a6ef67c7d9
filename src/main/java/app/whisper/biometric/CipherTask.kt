/*
 * Seals or opens a short secret with an RSA key stored under one keystore alias. The constructor
 * used decides the branch. A seal instance encrypts the secret with the key's public half and
 * passes the ciphertext to plugin.write. An open instance decodes the stored blob, prepares a
 * decrypting cipher from the private key, and posts a FileCopyTask to the UI thread.
 */
package app.whisper.biometric

import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import app.tauri.plugin.Invoke
import app.whisper.shared.BiometricOpenArgs
import app.whisper.shared.BiometricPlugin
import app.whisper.shared.BiometricSealArgs
import codec.Base64Codec
import java.io.IOException
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.UnrecoverableKeyException
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import kotlin.jvm.internal.Lambda

class CipherTask private constructor(
    private val plugin: BiometricPlugin,
    private val invoke: Invoke,
) : Lambda<Unit>(0), () -> Unit {

    /**
     * Only one of these fields is set, by whichever secondary constructor ran, and invoke branches
     * on whether arg is null.
     */
    private var arg: BiometricSealArgs? = null
    private var openArg: BiometricOpenArgs? = null

    constructor(plugin: BiometricPlugin, invoke: Invoke, args: BiometricOpenArgs) : this(plugin, invoke) {
        this.openArg = args
    }

    constructor(args: BiometricSealArgs, plugin: BiometricPlugin, invoke: Invoke) : this(plugin, invoke) {
        this.arg = args
    }

    override fun invoke() {
        if (arg == null) {
            val blob = try { Base64Codec.decode(plugin.blob()) } catch (e: IOException) { throw PluginException("invalidated") }
            val privateKey = try {
                // A missing alias, a key that is not a PrivateKey, and an unrecoverable key all
                // end in the same "invalidated" error.
                plugin.keyStore().getKey("whisper.biometric", null) as? PrivateKey
            } catch (e: UnrecoverableKeyException) {
                null
            } ?: throw PluginException("invalidated")
            val cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")
            try {
                // Initialising here, before anything is posted to the UI thread, means an
                // invalidated key fails at once and no further step is scheduled.
                cipher.init(Cipher.DECRYPT_MODE, privateKey, BiometricPlugin.OAEP)
            } catch (e: KeyPermanentlyInvalidatedException) {
                throw PluginException("invalidated")
            }
            plugin.activity.runOnUiThread(
                FileCopyTask(plugin, invoke, openArg!!, cipher, blob, 0)
            )
            return
        } else {
            val bytes = arg!!.secret.toByteArray(Charsets.UTF_8)
            try {
                // The UTF-8 length must be 1 to 128 bytes, so 129 bytes gives "failed". Because
                // the throw is inside try, finally still zeroes the array.
                if (bytes.isEmpty() || bytes.size > 128) throw PluginException("failed")
                val store = plugin.keyStore()
                if (!store.containsAlias("whisper.biometric")) {
                    plugin.generateKey()
                    val key = store.getKey("whisper.biometric", null) as PrivateKey
                    // Only a newly generated key gets this check. An alias that already exists
                    // skips it.
                    if (!plugin.isHardwareBacked(key)) {
                        plugin.forgetStore()
                        throw PluginException("unavailable")
                    }
                }
                val publicKey = KeyFactory.getInstance(KeyProperties.KEY_ALGORITHM_RSA)
                    .generatePublic(X509EncodedKeySpec(store.getCertificate("whisper.biometric").publicKey.encoded))
                val cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")
                cipher.init(Cipher.ENCRYPT_MODE, publicKey, BiometricPlugin.OAEP)
                plugin.write(cipher.doFinal(bytes))
                invoke.c()
            } finally {
                // Wipe the plaintext secret bytes.
                bytes.fill(0)
            }
            return
        }
    }
}
