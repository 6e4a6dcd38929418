/*
 * Turns a NativeCall into typed helpers for mnemonic, key, address and message operations. Each
 * helper builds a JSON object from its arguments, tags it with a chain code and method name, and
 * hands it to execute. execute serializes the request and unpacks the reply into a string. Boolean
 * helpers read that string with toBoolean. Helpers that take an options map merge it into the
 * request data first through withOptions.
 */
package app.wallet.bridge

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import midas.base.http.withJsonDefaults
import midas.base.model.ChannelOutput
import midas.base.model.ChannelPayLoad
import midas.base.http.JsonFormat
import midas.base.http.jsonNumber
import midas.base.http.jsonString

/**
 * Each call builds a ChannelPayLoad of chain code, method name and JSON data, then sends its
 * serialized form through nativeCall.call.
 */
class WalletChannel(val nativeCall: NativeCall) {
    // Responses that are not a ChannelOutput are handed back unchanged.
    fun execute(channelPayLoad: ChannelPayLoad): String {
        // Encoding here and decoding below both use JsonFormat.withJsonDefaults(), so request and
        // reply share one configuration.
        val inputData = JsonFormat.withJsonDefaults().encodeToString(ChannelPayLoad.serializer(), channelPayLoad).toString()
        val output = nativeCall.call(inputData)
        // Any Throwable during decoding, not only a parse error, makes the reply count as a plain
        // string.
        val channelOutput: ChannelOutput? = try {
             JsonFormat.withJsonDefaults().decodeFromString(ChannelOutput.serializer(), output)
        } catch (throwable: Throwable) {
             null
        }
        if (channelOutput === null) {
            return output
        }
        // A non-blank error is raised as an Exception with that text. A null or blank one
        // counts as success.
        if (!channelOutput?.error.isNullOrBlank()) {
            throw Exception(channelOutput.error)
        }
        // The data element is printed and surrounding quotes are trimmed. A string "abc" prints
        // with quotes and becomes abc, a number 5 stays 5, and null data gives an empty string.
        // trim removes every leading and trailing quote character, not just one pair.
        return channelOutput.data?.toString()?.trim('"') ?: ""
    }

    // Adds the extra options to the request data, if there are any.
    private fun withOptions(
        data: Map<String, JsonElement>,
        options: Map<String, JsonElement>
    ): Map<String, JsonElement> {
        // Map plus lets options win on a shared key. For example, options {"passphrase": "x"}
        // replaces the passphrase the caller built.
        return if (options.isNotEmpty()) data + options else data
    }

    fun generateMnemonic(strength: Int, passphrase: String): String {
        val data = JsonObject(mapOf(
            "strength" to strength.jsonNumber,
            "passphrase" to passphrase.jsonString
        ))
        // Sent under the fixed chain code "BTC"; only strength and passphrase vary between calls.
        val channelPayLoad = ChannelPayLoad("BTC", "generateMnemonic", data)
        return execute(channelPayLoad)
    }

    fun isValidMnemonic(mnemonic: String): Boolean {
        val data = JsonObject(mapOf(
            "mnemonic" to mnemonic.jsonString
        ))
        val channelPayLoad = ChannelPayLoad("BTC", "isValidMnemonic", data)
        // toBoolean is true only for "true", ignoring case, so any other reply, including an empty
        // one, gives false.
        return execute(channelPayLoad).toBoolean()
    }

    fun mnemonicToPrivateKey(
        chainCode: String,
        mnemonic: String,
        privateKeyOutputFormat: String = "hex",
        derivationPath: String? = null,
        passphrase: String = "",
        options: Map<String, JsonElement> = emptyMap()
    ): String {
        // A null derivationPath is sent as an empty string. Options are merged last, so they can
        // replace any of these four fields.
        val data = JsonObject(withOptions(mapOf(
            "mnemonic" to mnemonic.jsonString,
            "passphrase" to passphrase.jsonString,
            "privateKeyOutputFormat" to privateKeyOutputFormat.jsonString,
            "derivationPath" to (derivationPath ?: "").jsonString
        ), options))
        val channelPayLoad = ChannelPayLoad(chainCode, "mnemonicToPrivateKey", data)
        return execute(channelPayLoad)
    }

    /**
     * Input format defaults to hex, and the channel's reply string is returned as the public key.
     */
    fun privateToPublicKey(
        chainCode: String,
        privateKey: String,
        privateKeyInputFormat: String = "hex",
        options: Map<String, JsonElement> = emptyMap()
    ): String {
        val data = JsonObject(withOptions(mapOf(
            "privateKey" to privateKey.jsonString,
            "privateKeyInputFormat" to privateKeyInputFormat.jsonString
        ), options))
        val channelPayLoad = ChannelPayLoad(chainCode, "privateToPublicKey", data)
        return execute(channelPayLoad)
    }

    fun privateToAddress(
        chainCode: String,
        privateKey: String,
        privateKeyInputFormat: String,
        hrp: String,
        p2pkh: Int,
        addressOutputFormat: String,
        options: Map<String, JsonElement>
    ): String {
        // Unlike the other key helpers, every argument is required here. p2pkh goes as a JSON
        // number, and options can replace any field.
        val data = JsonObject(withOptions(mapOf(
            "privateKey" to privateKey.jsonString,
            "privateKeyInputFormat" to privateKeyInputFormat.jsonString,
            "p2pkh" to p2pkh.jsonNumber,
            "hrp" to hrp.jsonString,
            "addressOutputFormat" to addressOutputFormat.jsonString
        ), options))
        val channelPayLoad = ChannelPayLoad(chainCode, "privateToAddress", data)
        return execute(channelPayLoad)
    }

    fun signMessage(chainCode: String, privateKey: String, message: String): String {
        val data = JsonObject(mapOf(
            "privateKey" to privateKey.jsonString,
            "message" to message.jsonString
        ))
        // The message is sent as given, with no hashing or encoding done on this side.
        val channelPayLoad = ChannelPayLoad(chainCode, "signMessage", data)
        return execute(channelPayLoad)
    }

    fun signHashedMessage(chainCode: String, privateKey: String, message: String): String {
        val data = JsonObject(mapOf(
            "privateKey" to privateKey.jsonString,
            "message" to message.jsonString
        ))
        // Differs from signMessage only in the method name; the message string is sent unchanged.
        val channelPayLoad = ChannelPayLoad(chainCode, "signHashedMessage", data)
        return execute(channelPayLoad)
    }

    fun isValidPrivateKey(
        chainCode: String,
        privateKey: String,
        privateKeyInputFormat: String,
        options: Map<String, JsonElement>
    ): Boolean {
        // Options are merged here too, and the reply is read with toBoolean as in isValidMnemonic.
        val data = JsonObject(withOptions(mapOf(
            "privateKey" to privateKey.jsonString,
            "privateKeyInputFormat" to privateKeyInputFormat.jsonString
        ), options))
        val channelPayLoad = ChannelPayLoad(chainCode, "isValidPrivateKey", data)
        return execute(channelPayLoad).toBoolean()
    }

    fun isValidAddress(
        chainCode: String,
        address: String,
        hrp: String,
        p2pkh: Int,
        p2sh: Int,
        addressInputFormat: String
    ): Boolean {
        // No options map is merged here, so only these five fields reach the channel, with p2pkh
        // and p2sh as numbers.
        val data = JsonObject(mapOf(
            "address" to address.jsonString,
            "hrp" to hrp.jsonString,
            "p2pkh" to p2pkh.jsonNumber,
            "p2sh" to p2sh.jsonNumber,
            "addressInputFormat" to addressInputFormat.jsonString
        ))
        val channelPayLoad = ChannelPayLoad(chainCode, "isValidAddress", data)
        return execute(channelPayLoad).toBoolean()
    }

    fun formatAddress(chainCode: String, address: String, addressOutputFormat: String): String {
        val data = JsonObject(mapOf(
            "address" to address.jsonString,
            "addressOutputFormat" to addressOutputFormat.jsonString
        ))
        val channelPayLoad = ChannelPayLoad(chainCode, "formatAddress", data)
        return execute(channelPayLoad)
    }

    fun formatPrivateKey(
        chainCode: String,
        privateKey: String,
        privateKeyInputFormat: String,
        privateKeyOutputFormat: String = "hex",
        options: Map<String, JsonElement> = emptyMap()
    ): String {
        // Output format defaults to hex, so passing only the input format converts a key to hex.
        val data = JsonObject(withOptions(mapOf(
            "privateKey" to privateKey.jsonString,
            "privateKeyInputFormat" to privateKeyInputFormat.jsonString,
            "privateKeyOutputFormat" to privateKeyOutputFormat.jsonString
        ), options))
        val channelPayLoad = ChannelPayLoad(chainCode, "formatPrivateKey", data)
        return execute(channelPayLoad)
    }
}
