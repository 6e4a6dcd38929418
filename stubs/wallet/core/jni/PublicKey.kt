// Stand-in for the wallet-core JNI library (wallet.core.jni), written for this project: a public key's bytes.
package wallet.core.jni

class PublicKey internal constructor(private val bytes: ByteArray) {
    /** The key bytes: 33 (compressed, 02/03 first) or 65 (uncompressed, 04 first) for secp256k1. */
    fun data(): ByteArray = bytes.copyOf()
}
