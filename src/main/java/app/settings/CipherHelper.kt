/*
 * Wraps a CipherService that is built the first time it is needed. encrypt returns the encrypted
 * result as Base64 text, and decrypt parses its input with EncryptedModel.fromBase64Json before
 * decrypting.
 */
package app.settings

import app.crypto2.CipherConfig
import app.crypto2.EncryptedModel
import app.crypto.api.CipherService
import com.fenbefen.wallet.MidasApplication

object CipherHelper {

    /**
     * Kotlin's default lazy is synchronized, so the service is built only once, by CipherFactory,
     * on the first encrypt or decrypt call.
     */
    private val cipherLazy = lazy(CipherFactory)

    private val cipher get() = cipherLazy.value

    fun decrypt(value: String): String {
        return cipher.decrypt(EncryptedModel.fromBase64Json(value))
    }

    fun encrypt(value: String): String {
        // The encrypted result comes back as Base64 text, not the original plain string.
        return cipher.encrypt(value).toBase64String()
    }

    private object CipherFactory : () -> CipherService {
        override fun invoke(): CipherService {
            // MidasApplication.instance is read on that first use, not when the object is created.
            return CipherConfig()
                    .withAlias("alias-default")
                    .withContext(MidasApplication.instance)
                    .withPassword("password-default")
                    .build()
        }
    }

}
