// Reads the transactions the wallet-core stand-in (stubs/wallet/core/jni/Channel.kt) signs for the
// chains it has no real signer for: the hex of the request's canonical JSON followed by the key's
// signature over the SHA-256 of that JSON. Shared by the node stand-ins of those chains.
package standin

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.security.MessageDigest
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/** One signed stand-in transaction: its request fields, its signature and its id (SHA-256 of the whole). */
class StandInSigned(hex: String, signatureSize: Int = 64) {
    private val raw = ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    val body: ByteArray = raw.copyOfRange(0, raw.size - signatureSize)
    val signature: ByteArray = raw.copyOfRange(raw.size - signatureSize, raw.size)
    val fields: JsonObject = JsonParser.parseString(body.toString(Charsets.UTF_8)).asJsonObject
    val id: String = hexOf(sha256(raw))

    /** Whether the signature is the ed25519 key [publicKey]'s over the body's SHA-256. */
    fun signedBy(publicKey: ByteArray): Boolean = Ed25519Signer().run {
        init(false, Ed25519PublicKeyParameters(publicKey, 0))
        val digest = sha256(body)
        update(digest, 0, digest.size)
        verifySignature(signature)
    }

    fun long(name: String): Long = fields.get(name)?.asString?.toBigDecimal()?.toLong() ?: 0L
    fun text(name: String): String = fields.get(name)?.takeIf { !it.isJsonNull }?.asString.orEmpty()

    companion object {
        fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)
        fun hexOf(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }
    }
}
