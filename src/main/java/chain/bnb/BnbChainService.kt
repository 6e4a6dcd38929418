/*
 * Connects a BnbWallet to a lazily created BNBChannel, which does all signing, account lookup and
 * broadcasting. send works out the sender address, fetches account number and sequence through
 * getAccount, and builds matching input and output transfers with buildTransfers. It then signs a
 * MsgSend and broadcasts the signed data. handleMessage adds the private key and network hrp to a
 * payload's transaction before signing it. parseMessage sums up the first message of a MsgSend and
 * leaves other payloads to the base class.
 */
package chain.bnb

import app.chain4.MessageResponse
import app.wallet.bridge.BaseWalletProvider
import app.wallet.bridge.BroadcastRecord
import app.wallet.bridge.RawTransaction
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import midas.base.http.getString
import midas.base.http.parseElement
import midas.base.http.withJsonDefaults
import midas.base.model.MessagePayload
import midas.base.model.ParsedMessagePayloadData
import midas.base.model.Token
import midas.chain.bnb.AccountDetail
import midas.chain.bnb.BNBChannel
import util.data.getLong
import util.data.getString
import util.data.getOrNull

class BnbChainService(private val chain: BnbWallet):BaseWalletProvider() {
    /**
     * Channels
     * */
    val service: BNBChannel by lazy {
        BNBChannel(chain)
    }
    override fun getChain(): BnbWallet {
        return chain
    }

    override fun getChannel(): BNBChannel {
        return service
    }

    /**
     * Builds a one-element array holding one address with a single coin; for example ("X", 100,
     * "BNB") gives [{"address":"X","coins":[{"amount":100,"denom":"BNB"}]}].
     */
    private fun buildTransfers(address: String, amount: Long, denom: String): JsonArray {
        return JsonArray(listOf(
            JsonObject(mapOf(
                Pair("address", JsonPrimitive(address)),
                Pair("coins",JsonArray(
                    listOf(
                        JsonObject(mapOf(
                            Pair("amount", JsonPrimitive(amount)),
                            Pair("denom", JsonPrimitive(denom))
                        ))
                    )
                ))
            ))
        ))
    }

    /**
     * Throws when the payload JSON has no "transaction" key, and fails in jsonObject when that
     * value is not an object.
     */
    override suspend fun handleMessage(privateKey: String, payload: MessagePayload, map: HashMap<String, Any>?): MessageResponse {
        // extract message from payload
        val transaction = Json.withJsonDefaults().parseToJsonElement(payload!!.data)
                .jsonObject.get("transaction") ?: throw Exception("Transaction is wrong format")

        // Map addition lets private_key and hrp replace any keys of the same name already in the
        // transaction.
        val signPayload = JsonObject(transaction.jsonObject + mapOf(
            Pair("private_key", JsonPrimitive(privateKey)),
            Pair("hrp", JsonPrimitive(service.getNetworkParam().hrp))
        ))

        val res = service.signPayload(signPayload)
        return MessageResponse(res.signature, res.data)
    }

    override suspend fun send(mnemonic: String, map: HashMap<String, Any>): BroadcastRecord {
        // Decode OPTION
        val fromAddress = service.privateToAddress(mnemonic)
        val toAddress = map.getString("receiver")
        val amount = map.getLong("amount")
        // The memo stays empty unless an "options" map is present and holds a memo.
        var memo = ""
        (map?.get("options") as? HashMap<String, Any>)?.run {
            memo = this.getOrNull("memo") ?: ""
        }
        // A missing tokenInfo, or one that is not a Token, gives null here, so the native symbol
        // is used as denom.
        val token = (map?.get("tokenInfo") as? Token)
        // token code is used only when it is set and not "N/A", otherwise the native symbol
        val denom = token?.tokenId?.takeIf { !it.isBlank() && it != "N/A" }
            ?: chain.getToken().symbol
        // The account must be fetched before signing, because its number and sequence go into the
        // signature.
        val account = getAccount(fromAddress)
        val inputs = buildTransfers(fromAddress, amount, denom)
        // Inputs and outputs use the same amount and denom, so the totals on both sides of the
        // MsgSend are equal.
        val outputs = buildTransfers(toAddress, amount, denom)
        val sendMsg = JsonArray(listOf(
            JsonObject(mapOf(
                Pair("inputs", inputs),
                Pair("outputs", outputs)
            ))
        ))

        val chainId = service.getNetworkParam().chainId
        val hrp = service.getNetworkParam().hrp

        // Account number and sequence are passed as decimal strings, along with the chain id and
        // hrp from the network param.
        val signedTW = service.signTransaction(mnemonic, "MsgSend", account.accountNumber.toString(), account.sequence.toString(), memo, sendMsg, "1",  null, chainId, hrp)

        val signedRawTransaction = RawTransaction(signedTW.data)
        val rawResponse = service.broadcast(signedRawTransaction.data)
        // The record holds both the signed raw transaction and the broadcast response.
        return BroadcastRecord(signedRawTransaction,rawResponse)
    }

    override suspend fun parseMessage(payload: MessagePayload): ParsedMessagePayloadData {
        val transaction = Json.withJsonDefaults().parseToJsonElement(payload!!.data)
            .jsonObject.get("transaction")
        // This check runs before the null check, so a payload with no transaction signs the text
        // "null".
        if (payload.name == "signPersonalMessage") {
            return ParsedMessagePayloadData.signMessage(getChain().getToken().symbol, transaction.toString())
        }
        if (transaction != null) {
            transaction.jsonObject.run {
                this["msgs"]?.jsonArray?.run {
                    // Only the first message is looked at, and its type is taken from
                    // payload.name, not from the message.
                    if (size > 0) {
                        this[0].jsonObject.run {
                            val msgType = payload.name
                            if (msgType == "MsgSend") {
                                // getValue and index 0 throw if a key is missing or an array is
                                // empty.
                                val inputs = this.getValue("inputs").jsonArray[0].jsonObject.getValue("coins").jsonArray[0].jsonObject
                                val amount = inputs.getString("amount")
                                val denom = inputs.getString("denom")
                                // For example, denom "BNB" gives "BNB", and denom "ABC-1" gives
                                // "BNB@ABC-1".
                                val token = if (denom == "BNB") {
                                    "BNB"
                                } else {
                                    "BNB@" + denom
                                }
                                val receiver = this.getValue("outputs").jsonArray[0].jsonObject.getString("address")
                                return ParsedMessagePayloadData.create(getChain().getToken().symbol, token, amount, receiver)
                            }
                        }
                    }
                }
            }
        }
        // Payloads that are not a MsgSend, or have no messages, fall through to the base class.
        return super.parseMessage(payload)
    }

    suspend fun getAccount(address: String): AccountDetail {
        val response = service.getAccount(address)
        return Json.withJsonDefaults().decodeFromJsonElement(AccountDetail.serializer(), response.parseElement())
    }
}
