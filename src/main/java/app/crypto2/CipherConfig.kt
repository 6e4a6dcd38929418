/*
 * Builds a CipherService fluently and calls its init() before handing it back. A KeyStoreCipher is
 * chosen unless a password is set, in which case a PasswordCipher is chosen.
 */
package app.crypto2

import android.content.Context
import app.crypto.api.CipherService
import app.crypto3.KeyStoreCipher
import app.crypto3.PasswordCipher

class CipherConfig {
    private var password: String = ""
    /**
     * Must be set through withAlias before build(), or reading this lateinit property throws.
     */
    lateinit var alias: String

    fun build(): CipherService {
        // A password of only whitespace counts as blank, so it still selects the KeyStoreCipher.
        val cipherService = if (password.isBlank()) KeyStoreCipher(alias) else PasswordCipher(alias, password)
        cipherService.init()
        return cipherService
    }

    // The context is accepted but not kept.
    fun setContext(context: Context) {
    }

    fun withAlias(alias: String): CipherConfig {
        this.alias = alias
        return this
    }

    fun withContext(context: Context): CipherConfig {
        this.setContext(context)
        return this
    }

    fun withPassword(password: String): CipherConfig {
        this.password = password
        return this
    }
}
