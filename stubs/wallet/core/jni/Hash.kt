// Stand-in for the wallet-core JNI library (wallet.core.jni), written for this project: hashing over BouncyCastle.
package wallet.core.jni

import org.bouncycastle.crypto.digests.KeccakDigest
import org.bouncycastle.crypto.digests.SHA256Digest

object Hash {
    @JvmStatic
    fun sha256(data: ByteArray): ByteArray {
        val digest = SHA256Digest()
        digest.update(data, 0, data.size)
        return ByteArray(32).also { digest.doFinal(it, 0) }
    }

    // Original Keccak-256 (Ethereum's), not the NIST SHA3-256 padding.
    @JvmStatic
    fun keccak256(data: ByteArray): ByteArray {
        val digest = KeccakDigest(256)
        digest.update(data, 0, data.size)
        return ByteArray(32).also { digest.doFinal(it, 0) }
    }
}
