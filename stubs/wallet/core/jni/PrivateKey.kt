// Stand-in for the wallet-core JNI library (wallet.core.jni), written for this project: secp256k1 keys over web3j crypto.
package wallet.core.jni

import java.math.BigInteger
import org.web3j.crypto.ECKeyPair
import org.web3j.crypto.Sign

class PrivateKey(data: ByteArray) {
    private val key: ByteArray = data.copyOf()

    init {
        require(key.size == 32) { "Invalid private key" }
    }

    /**
     * Signs a 32-byte digest as it is (no hashing here). As in wallet-core, the result is 65 bytes:
     * r (32), s (32), then the recovery id v as 0 or 1.
     */
    fun sign(digest: ByteArray, curve: Curve): ByteArray {
        when (curve) {
            Curve.SECP256K1 -> {
                val pair = ECKeyPair.create(BigInteger(1, key))
                val sig = Sign.signMessage(digest, pair, false)
                return sig.r + sig.s + byteArrayOf((sig.v[0] - 27).toByte())
            }
        }
    }

    fun getPublicKeySecp256k1(compressed: Boolean): PublicKey =
        PublicKey(Sign.publicPointFromPrivate(BigInteger(1, key)).getEncoded(compressed))
}
