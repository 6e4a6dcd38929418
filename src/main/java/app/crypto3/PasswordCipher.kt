/*
 * Encrypts strings with an AES-GCM key that the Android keystore holds under the alias, and binds
 * the padded or truncated password to each ciphertext as associated data. As a result, decrypting
 * with a different password fails the tag check. init loads the keystore and creates the key if it
 * is absent. getKey opens a fresh keystore instance on every call, so after init the field is not
 * read again. decrypt handles two record shapes: records with a stored IV are checked against the
 * password as associated data, and records with an empty IV use the password bytes as the IV.
 */
package app.crypto3

import android.annotation.TargetApi
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.nio.charset.Charset
import java.security.Key
import java.security.KeyStore
import java.util.Calendar
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import app.crypto2.CipherConstants
import app.crypto2.EncryptedModel
import app.crypto.api.CipherService

class PasswordCipher(private val alias: String, private val password: String) : CipherService {
    private lateinit var keyStore: KeyStore

    // Truncates or zero-pads the password to 12 characters; the result is bound to the ciphertext as
    // GCM associated data (and is the GCM IV of records that were stored without an IV of their own).
    private fun derivePassword(): String {
        // Length is counted in chars: "abcdefghijklmnop" becomes "abcdefghijkl" and "secret"
        // becomes "secret000000". Non-ASCII characters can make the UTF-8 bytes longer than 12.
        return when {
            password.length > 12 -> {
                password.substring(0, 12)
            }
            password.length < 12 -> {
                var x = password
                while (x.length < 12) { x += "0" }
                x
            }
            else -> {
                password
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private fun createKey() {
        val keyGenerator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, CipherConstants.androidKeyStore()
        )
        val parameterSpec = KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build()

        keyGenerator.init(parameterSpec)
        // The generated key is discarded here; getKey retrieves it from the keystore by alias.
        keyGenerator.generateKey()
    }

    @TargetApi(Build.VERSION_CODES.M)
    private fun getKey(): Key {
        val keyStore = KeyStore.getInstance(CipherConstants.androidKeyStore())
        keyStore.load(null)
        return keyStore.getKey(alias, null)
    }

    override fun init() {
        keyStore = KeyStore.getInstance(CipherConstants.androidKeyStore())
        keyStore.load(null)
        if (!keyStore.containsAlias(alias))
            createKey()
    }

    override fun encrypt(plainText: String): EncryptedModel {
        val cipher = Cipher.getInstance(CipherConstants.transformation())
        val key = getKey()
        val pswd = derivePassword().toByteArray(Charsets.UTF_8)
        cipher.init(Cipher.ENCRYPT_MODE, key)
        // Associated data must be supplied after init and before doFinal, and decrypt must supply
        // the same bytes.
        cipher.updateAAD(pswd)
        val iv = cipher.iv
        val data = cipher.doFinal(plainText.toByteArray(Charset.forName(CipherConstants.charsetName())))
        return EncryptedModel(data, iv, Calendar.getInstance().timeInMillis)
    }

    override fun decrypt(data: EncryptedModel): String {
        val cipher = Cipher.getInstance(CipherConstants.transformation())
        val pswd = derivePassword().toByteArray(Charsets.UTF_8)
        // An empty IV selects the password-as-IV path, where no associated data is added.
        if (data.iv.isEmpty()) {
            cipher.init(Cipher.DECRYPT_MODE, getKey(), GCMParameterSpec(128, pswd))
        } else {
            cipher.init(Cipher.DECRYPT_MODE, getKey(), GCMParameterSpec(128, data.iv))
            // This must repeat the exact password bytes used in encrypt; any mismatch makes
            // doFinal throw AEADBadTagException.
            cipher.updateAAD(pswd)
        }
        return String(cipher.doFinal(data.data), Charsets.UTF_8)
    }
}
