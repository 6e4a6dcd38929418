/*
 * Encrypts and decrypts strings with an AES key that the Android keystore holds under the given
 * alias, using GCM with no padding. init must run first: it loads the keystore into the lateinit
 * field and creates the key only when the alias is missing. encrypt and decrypt then fetch the key
 * through that field. encrypt returns the ciphertext, the IV the cipher chose and a millisecond
 * timestamp. decrypt rebuilds the GCM spec from that stored IV.
 */
package app.crypto3

import android.annotation.TargetApi
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.nio.charset.Charset
import java.security.KeyStore
import java.util.Calendar
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import app.crypto2.CipherConstants
import app.crypto2.EncryptedModel
import app.crypto.api.CipherService

class KeyStoreCipher(private val alias: String) : CipherService {
    /**
     * Assigned only by init, so calling encrypt or decrypt before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var keyStore: KeyStore

    @TargetApi(Build.VERSION_CODES.M)
    private fun createSecretKey(): SecretKey {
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
        // init ignores this return value; the key is reached later through the alias.
        return keyGenerator.generateKey()
    }

    @TargetApi(Build.VERSION_CODES.M)
    private fun getSecretKey(): SecretKey = ((keyStore.getEntry(alias, null)) as KeyStore.SecretKeyEntry).secretKey

    override fun init() {
        keyStore = KeyStore.getInstance(CipherConstants.androidKeyStore())
        keyStore.load(null)
        if (!keyStore.containsAlias(alias))
            createSecretKey()
    }

    override fun encrypt(plainText: String): EncryptedModel {
        val cipher = Cipher.getInstance(CipherConstants.transformation())
        cipher.init(Cipher.ENCRYPT_MODE, getSecretKey())
        // No IV was supplied to init, so the cipher generates one here; decrypt cannot work
        // without it, so it is stored in the model.
        val iv = cipher.iv
        val data = cipher.doFinal(plainText.toByteArray(Charset.forName(CipherConstants.charsetName())))
        return EncryptedModel(
                data,
                iv,
                Calendar.getInstance().timeInMillis
        )
    }

    override fun decrypt(data: EncryptedModel): String {
        val cipher = Cipher.getInstance(CipherConstants.transformation())
        // 128 is the GCM tag length in bits. doFinal throws AEADBadTagException if the data, the
        // IV or the key do not match what encryption used.
        val spec = GCMParameterSpec(128, data.iv)
        cipher.init(Cipher.DECRYPT_MODE, getSecretKey(), spec)
        return String(
                cipher.doFinal(data.data),
                Charsets.UTF_8
        )
    }
}
