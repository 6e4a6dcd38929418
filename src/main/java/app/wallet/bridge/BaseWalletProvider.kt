/*
 * Supplies default behaviour for a chain client that subclasses refine. Transfer parameters are
 * collected into a plain map, and fee estimates are passed on to the channel from getChannel. Two
 * wallet messages, getIdentity and signPersonalMessage, are answered. handleMessage and
 * parseMessage route on the same type and name pairs and read the same "transaction" field, so a
 * new message kind has to be added to both. The signing methods throw here, so signPersonalMessage
 * only succeeds on providers that override signTxBytes.
 */
package app.wallet.bridge

import app.chain4.MessageResponse
import java.math.BigInteger
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.SupervisorJob
import kotlinx.serialization.json.JsonObject
import hex.HexEncoder
import midas.base.http.asJsonPrimitiveOrNull
import midas.base.http.jsonString
import midas.base.http.parseObject
import midas.base.model.MessagePayload
import midas.base.model.ParsedMessagePayloadData
import midas.base.model.Token
import midas.math.getZero
import util.data.getDefaults
import util.data.signOptions

abstract class BaseWalletProvider : ChainClient, CoroutineScope {
    private val mainDispatcher: MainCoroutineDispatcher = Dispatchers.Main
    private val supervisorJob: CompletableJob = SupervisorJob()

    /**
     * Coroutines launched in this scope run on the main dispatcher. Because the job is a
     * SupervisorJob, one failing child does not cancel its siblings or the scope.
     */
    override val coroutineContext: CoroutineContext
        get() = mainDispatcher + supervisorJob

    override open fun getDefaultFee(): BigInteger {
        return getZero()
    }

    override open fun buildTransfer(
        privateKey: String, 
        tokenInfo: Token, 
        receiver: String, 
        amount: String, 
        fee: String
    ): HashMap<String, Any> {
        // Passes getDefaults() as the options, so an override of buildTransferParams also changes
        // what this returns.
        return buildTransferParams(privateKey, tokenInfo, receiver, amount, fee, getDefaults())
    }

    override open fun buildTransferParams(
        privateKey: String,
        tokenInfo: Token,
        receiver: String,
        amount: String,
        fee: String,
        options: HashMap<String, Any>
    ): HashMap<String, Any> {
        // The map holds exactly the keys receiver, amount, fee, tokenInfo and options, with amount
        // and fee kept as the strings given.
        val params = HashMap<String, Any>()
        params["receiver"] = receiver
        params["amount"] = amount
        params["fee"] = fee
        params["tokenInfo"] = tokenInfo
        params["options"] = options
        return params
    }

    override open fun buildDefaultTransfer(
        privateKey: String, 
        receiver: String, 
        amount: String, 
        fee: String, 
        options: HashMap<String, Any>
    ): HashMap<String, Any> {
        // Works like buildTransfer but takes the chain's own token and the caller's options, still
        // going through any override of buildTransferParams.
        return buildTransferParams(privateKey, getChain().tokenInfo, receiver, amount, fee, options)
    }

    override open suspend fun estimateDefaultFee(): BigInteger {
        // Uses getDefaults() as the options, so the result is whatever the channel's estimateGas
        // reports for those defaults.
        return estimateFee(getDefaults())
    }

    override open suspend fun estimateFee(options: HashMap<String, Any>): BigInteger {
        return getChannel().estimateGas(options)
    }

    override open suspend fun validateAddress(address: String): Boolean {
        // Accepts every address unless a subclass overrides it.
        return true
    }

    override open fun signBytes(privateKey: String, txn: ByteArray, options: HashMap<String, Any>?): ByteArray {
        // Throws for every input unless a subclass overrides it.
        throw UnsupportedOperationException()
    }

    /**
     * handleMessage reaches this for signPersonalMessage, so that message throws
     * UnsupportedOperationException on providers that keep this default.
     */
    override open fun signTxBytes(privateKey: String, txn: ByteArray, options: HashMap<String, Any>?): ByteArray {
        throw UnsupportedOperationException()
    }

    override open suspend fun handleMessage(privateKey: String, message: MessagePayload, options: HashMap<String, Any>?): MessageResponse {
        if (message.type == "midas") {
            if (message.name == "getIdentity") {
                // Replies with a JSON object whose single "address" string is derived from the
                // private key by the channel.
                return MessageResponse(JsonObject(mapOf(
                    "address" to getChannel().privateToAddress(privateKey).jsonString
                )))
            }
            if (message.name == "signPersonalMessage") {
                // Takes the "transaction" field of the JSON in message.data, falling back to "0x"
                // when the field is missing or not a primitive.
                val txn = message.data
                    .parseObject()["transaction"]
                    ?.asJsonPrimitiveOrNull()?.content ?: "0x"
                // The hex is decoded to bytes and signed by signTxBytes with signOptions(). The
                // signature comes back hex encoded in the data field.
                return MessageResponse(data = HexEncoder.encode(signTxBytes(privateKey, HexEncoder.decode(txn), signOptions())))
            }
        }
        // Any other type or name gets a response made of two empty strings.
        return MessageResponse("", "")
    }

    override open suspend fun parseMessage(message: MessagePayload): ParsedMessagePayloadData {
        // Recognises the same two names as handleMessage, and everything else falls through to the
        // None result below.
        if (message.type == "midas") {
            if (message.name == "getIdentity") {
                return ParsedMessagePayloadData.empty(getChain().tokenInfo.displayCode)
            }
            if (message.name == "signPersonalMessage") {
                // Uses the same "0x" fallback as handleMessage, so a missing transaction is parsed
                // as a sign request for "0x".
                return ParsedMessagePayloadData.signMessage(
                    getChain().tokenInfo.displayCode,
                    message.data
                        .parseObject()["transaction"]
                        ?.asJsonPrimitiveOrNull()?.content ?: "0x"
                )
            }
        }
        // Unknown messages report the chain's display code, an empty string, type None and no
        // extra fields.
        return ParsedMessagePayloadData(
            getChain().tokenInfo.displayCode,
            "",
            ParsedMessagePayloadData.ParsedMessageType.None,
            emptyMap()
        )
    }
}
