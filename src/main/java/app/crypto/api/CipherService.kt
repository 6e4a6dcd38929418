package app.crypto.api

import app.crypto2.EncryptedModel

/**
 * A cipher for values kept on the device: [init] prepares its key, [encrypt] turns plain text into
 * an [EncryptedModel] (data and IV) and [decrypt] turns it back into the plain text.
 */
interface CipherService {
    fun init()

    fun encrypt(plainText: String): EncryptedModel

    fun decrypt(data: EncryptedModel): String
}
