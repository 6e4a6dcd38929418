/*
 * Implements NativeCall by routing each JSON request to EthCall, HashCall or the native Channel
 * according to its "chain" and "method" fields. It also offers HMAC and number formatting helpers.
 * The native library is loaded once, when the object is first used, so a missing library fails at
 * that first access.
 */
package app.wallet.bridge

import hex.HexEncoder
import java.nio.charset.Charset
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.JsonObject
import midas.base.http.getJsonObjectOrNull
import midas.base.http.getString
import midas.base.http.parseObject
import midas.channel.EthCall
import midas.channel.HashCall
import wallet.core.jni.Channel

object NativeCallImpl : NativeCall {
    init {
        System.loadLibrary("TrustWalletCore")
    }

    override fun call(input: String): String {
        val inputJsonObject = input.parseObject()
        val chain = inputJsonObject.getString("chain")
        val method = inputJsonObject.getString("method")
        // When getJsonObjectOrNull gives null, EthCall receives an empty object instead.
        val data = inputJsonObject.getJsonObjectOrNull("data") ?: JsonObject(emptyMap())
        // ABI methods on ETH (encodeAbi, decodeAbi, decodeOutputAbi) are handled by EthCall, hashing
        // by HashCall (which reads the top-level "data"), everything else by the native channel.
        return if (chain == "ETH" && method.endsWith("Abi")) {
            EthCall.call(
                method,
                data
            )
        } else if (chain == "HASH_CHANNEL") {
            HashCall.call(method, inputJsonObject)
        } else {
            // The native channel gets the original input string, not the parsed object.
            Channel.call(input)
        }
    }

    override fun hmac(data: String, type: String, secretKey: String): String {
        try {
            // The algorithm name is built from type, so "SHA256" gives "HmacSHA256". Key and data
            // are both taken as UTF-8 bytes, and the MAC comes back as hex.
            val sha256_HMAC = Mac.getInstance("Hmac$type")
            val secretKeySpec = SecretKeySpec(secretKey.toByteArray(Charset.forName("UTF-8")), "Hmac$type")
            sha256_HMAC.init(secretKeySpec)
            return HexEncoder.encode(sha256_HMAC.doFinal(data.toByteArray(Charset.forName("UTF-8"))))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }

    override fun formatNumber(pattern: String, d: Double): String {
        // Formats with the default locale, so "%.2f" with 3.14159 gives "3.14" or "3,14" depending
        // on it.
        return java.lang.String.format(pattern, d)
    }
}
