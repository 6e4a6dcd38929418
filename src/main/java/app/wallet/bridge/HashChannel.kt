/*
 * Sends hashing requests through a WalletChannel under the chain name HASH_CHANNEL, which
 * NativeCallImpl routes to HashCall. The enum's string serves as the method and the input travels
 * as hex. hash returns the channel's string reply as is, while hashBytes decodes that reply from
 * hex, so it relies on a hex answer. keccak256 is hashBytes with KECCAK256.
 */
package app.wallet.bridge

import hex.HexEncoder
import midas.base.model.ChannelPayLoad
import midas.base.http.jsonString

class HashChannel(private val nativeCall: NativeCall) {
    private val channelName = "HASH_CHANNEL"
    private val channel = WalletChannel(nativeCall)

    fun hash(data: String, method: HashingType): String {
        // The string's UTF-8 bytes are sent as hex, like hashBytes does.
        val channelPayLoad = ChannelPayLoad(channelName, method.hashingType, HexEncoder.encode(data.toByteArray(Charsets.UTF_8)).jsonString)
        return channel.execute(channelPayLoad)
    }

    fun hashBytes(data: ByteArray, method: HashingType): ByteArray {
        val channelPayLoad = ChannelPayLoad(channelName, method.hashingType, HexEncoder.encode(data).jsonString)
        val hex = channel.execute(channelPayLoad)
        return HexEncoder.decode(hex)
    }

    fun keccak256(data: ByteArray): ByteArray {
        return hashBytes(data, HashingType.KECCAK256)
    }


    enum class HashingType(val hashingType: String) {
        SHA256("sha256"),
        KECCAK256("keccak256"),
        BASE64_SHA256("base64_sha256")
    }
}
