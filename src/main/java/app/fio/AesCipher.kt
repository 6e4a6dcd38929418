/*
 * Runs AES in CBC mode with PKCS5 padding using one key and one IV for the life of the instance.
 * Each call builds a fresh Cipher from these two values. Data therefore decrypts only with the
 * same key and IV. When no IV is passed, a random 16-byte one is generated.
 */
package app.fio

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import java.security.SecureRandom

class AesCipher(
    private val key: ByteArray,
    iv: ByteArray?,
) {
    private var iv: ByteArray = iv ?: generateIv()
    /**
     * Keys longer than 32 bytes are cut to their first 32, while shorter keys pass through
     * unchanged, and Cipher.init accepts only 16, 24 or 32 bytes.
     */
    private val secretKey: ByteArray =
        if (key.size > 32) {
            key.copyOf(32)
        } else {
            key
        }

    private fun generateIv(): ByteArray {
        val random = SecureRandom()
        val iv = ByteArray(16)
        random.nextBytes(iv)
        return iv
    }

    fun decrypt(encryptedText: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        val secretKeySpec = SecretKeySpec(secretKey, "AES"); val ivParameterSpec = IvParameterSpec(iv); cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec)
        return cipher.doFinal(encryptedText)
    }

    fun decryptToString(encryptedText: ByteArray): String = String(decrypt(encryptedText))

    fun encryptString(plainText: String): ByteArray {
        val plainTextBytes = plainText.toByteArray(Charsets.UTF_8)
        return encrypt(plainTextBytes)
    }


    /**
     * Output is padded up to the next multiple of 16, so 20 bytes give 32, and exactly 16 bytes
     * also give 32.
     */
    fun encrypt(data: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        val secretKeySpec = SecretKeySpec(secretKey, "AES"); val ivParameterSpec = IvParameterSpec(iv); cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec)
        return cipher.doFinal(data)
    }


    companion object {}
}
