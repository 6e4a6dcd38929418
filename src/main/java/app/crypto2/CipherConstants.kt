package app.crypto2

/**
 * The names the ciphers use: the Android Keystore provider that holds their keys, AES in GCM mode
 * without padding, and UTF-8 for the plain text.
 */
object CipherConstants {
    fun androidKeyStore(): String = "AndroidKeyStore"

    fun transformation(): String = "AES/GCM/NoPadding"

    fun charsetName(): String = "UTF-8"
}
