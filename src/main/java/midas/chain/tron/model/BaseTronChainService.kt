/*
 * Signs and parses TRON wallet operations through a node client supplied by the subclass, along
 * with the subclass's signing prefix and visible-flag key. Raw hashes go to the node client for
 * signing. Personal messages get a prefix before signing, and node-built transactions are signed
 * only after their txID matches the SHA-256 of their raw hex. The freeze, unfreeze and withdraw
 * calls follow one path: build a JSON request, have the node construct the transaction in
 * callFullNode, sign it in signTransaction, then broadcast it through send.
 */
package midas.chain.tron.model

import crypto.AddressEncoding
import app.chain4.MessageResponse
import app.chain4.Signature
import hex.hexToBytes
import hex.toHex
import hex.toHexSignature
import io.ktor.utils.io.charsets.encodeToByteArray
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import midas.base.http.getFirstNonBlankString
import midas.base.http.getString
import midas.base.http.parseObject
import midas.base.model.MessagePayload
import midas.base.model.ParsedMessagePayloadData
import midas.base.model.ParsedMessagePayloadData.ParsedMessageType
import app.tron.BaseTronChannel
import midas.math.getTen
import midas.math.multiplyBy
import midas.math.parseDecimal
import util.data.getBoolean
import util.data.hashMapFrom
import app.wallet.bridge.BaseWalletProvider
import app.wallet.bridge.BroadcastRecord
import app.wallet.bridge.RawTransaction
import app.wallet.bridge.WalletConfig
import java.math.BigDecimal
import java.math.BigInteger
import java.security.MessageDigest
import java.util.HashMap

abstract class BaseTronChainService(private val chain: WalletConfig): BaseWalletProvider() {

    abstract fun getNodeClient(): BaseTronChannel
    abstract fun getSignMessage(): String
    abstract fun getVisibleFlagKey(): String

    override fun getChain() = chain

    override fun getChannel(): BaseTronChannel = getNodeClient()
    /**
     * One and one-tenth whole tokens scaled by the chain's decimals; with 6 decimals this gives
     * 1,100,000 base units.
     */
    override fun getDefaultFee(): BigInteger { return toBaseUnits(parseDecimal("1.1")) }

    override fun signBytes(privateKey: String, txn: ByteArray, options: HashMap<String, Any>?): ByteArray {
        // The node client signs the hex of the given bytes and returns the signature as hex, which
        // is turned back into bytes through Signature with the argument 27.
        val r_s = getNodeClient().signHash(privateKey, toHex(txn))
        return Signature.fromBytes(hexToBytes(r_s)).toByteArray(27)
    }

    /**
     * Prefix used instead of getSignMessage() when the visible flag is false.
     */
    private val messagePrefix = "\u0019Ethereum Signed Message:\n32"
    override fun signTxBytes(privateKey: String, txn: ByteArray, options: HashMap<String, Any>?): ByteArray {
        // A null options map is treated as visible, the same default getBoolean is given for a
        // missing key.
        val visible = if (options != null) options.getBoolean(getVisibleFlagKey(), true) else true
        val base = if (visible) getSignMessage() else messagePrefix
        // The UTF-8 prefix bytes come first and the payload bytes follow, so the signature covers
        // both.
        return signBytes(privateKey, Charsets.UTF_8.newEncoder().encodeToByteArray(base, 0, base.length) + txn, options)
    }

    override suspend fun isActiveAccount(value: String): Boolean {
        val accountDetail = getNodeClient().fetchAccount(encodeAddress(value))
        // An account counts as active only when the node returns an address for it.
        return accountDetail.getAddress() != null
    }

    override suspend fun handleMessage(privateKey: String, message: MessagePayload, options: HashMap<String, Any>?): MessageResponse {
        val data = message.data.parseObject()
        val transaction = data["transaction"] ?: throw Exception("transaction must be not null")
        // This default is false, unlike the true default in signTxBytes, so the flag is always
        // passed on explicitly below.
        val visible = data[getVisibleFlagKey()]?.jsonPrimitive?.booleanOrNull ?: false
        if (message.name == "signPersonalMessage") {
            // For personal messages the transaction field is a hex string of the payload, not a
            // JSON object.
            val r_s = signTxBytes(privateKey, hexToBytes(transaction.jsonPrimitive.content), hashMapFrom(getVisibleFlagKey() to visible))
            return MessageResponse(data = toHexSignature(r_s))
        }
        val signedTx = signTransaction(transaction.jsonObject, privateKey)
        return MessageResponse(data = signedTx.data)
    }

    override suspend fun parseMessage(message: MessagePayload): ParsedMessagePayloadData {
        val data = message.data.parseObject()
        // Payloads without a transaction field fall back to the generic parsing of the base
        // provider.
        val transaction = data["transaction"] ?: return super.parseMessage(message)
        if (message.name == "signPersonalMessage") {
            return ParsedMessagePayloadData.signMessage(getChain().tokenInfo.displayCode, transaction.jsonPrimitive.content)
        }
        val callValue = data["input"]?.jsonObject
        // The recipient is the first non-blank value in this order, so to_address wins over
        // contract_address when both are set.
        val to = callValue?.getFirstNonBlankString(arrayOf("to_address", "contract_address", "vote_address", "witness_address", "account_address"))
        val memo = callValue?.get("memo")?.jsonPrimitive?.contentOrNull

        fun getEncodedAddress(value: String?) = if (!value.isNullOrBlank()) {
            getNodeClient().formatAddress(value, AddressEncoding.base58())
        } else null

        fun JsonObject.getCallValue() = getFirstNonBlankString(arrayOf("amount", "call_token_value", "call_value", "frozen_balance", "stake_amount"))
        // The amount is the first non-blank of the listed value fields, taken as it stands without
        // conversion.
        val amount = callValue?.getCallValue()

        fun JsonObject.getTokenId() = getFirstNonBlankString(arrayOf("asset_id", "token_id"))
        // The asset id is appended to the chain token id, except for asset issue participation
        fun getToken(value: String?) = if (!value.isNullOrBlank() && message.name != "ParticipateAssetIssueContract") "${getChain().tokenInfo.displayCode}@$value" else getChain().tokenInfo.displayCode
        // A token id of 1002000 gives the display code followed by @1002000; a missing or blank id
        // gives the bare display code.
        val token = getToken(callValue?.getTokenId())

        // Only these three contract names are classed as transfers.
        val type = if (message.name == "TransferContract" || message.name == "TransferAssetContract" || message.name == "TriggerSmartContract") ParsedMessageType.Transfer else ParsedMessageType.Other
        val formattedName = when (message.name) {
            "VoteWitnessContract" -> "Supernode Voting"
            "UnfreezeBalanceContract" -> "Unfreeze from ${if (callValue?.getString("resource") == "BANDWIDTH") "Bandwidth" else "Energy"}"
            "FreezeBalanceContract" -> "Freeze for ${if (callValue?.getString("resource") == "BANDWIDTH") "Bandwidth" else "Energy"}"
            else -> message.name
        }
        return ParsedMessagePayloadData.create(getChain().tokenInfo.displayCode, token, amount, getEncodedAddress(to), memo, formattedName, emptyMap(), type)
    }

    suspend fun send(transaction: RawTransaction): BroadcastRecord {
        // The node broadcasts the signed JSON and returns the transaction id that is paired with
        // the request in the record.
        val txnId = getNodeClient().broadcast(transaction.data)
        return BroadcastRecord(transaction, txnId)
    }

    fun signTransaction(sendRequestResponse: JsonObject, privateKey: String): RawTransaction {
        // Missing raw_data or raw_data_hex throws a NullPointerException here.
        val rawData = sendRequestResponse["raw_data"]!!
        val rawHex = sendRequestResponse["raw_data_hex"]!!
        val transactionId = sendRequestResponse.getFirstNonBlankString(arrayOf("txID", "tx_id"))
        val rawHash = MessageDigest.getInstance("SHA-256").digest(hexToBytes(rawHex.jsonPrimitive.content))
        // The hash is checked against the txID so that a signature is never produced for a
        // transaction other than the one in raw_data_hex.
        if (!rawHash.contentEquals(hexToBytes(transactionId))) throw Exception("txID does not match raw_data_hex")
        val signature = signHash(privateKey, rawHash)
        // The output always uses the key tx_id, even when the input carried txID, and holds
        // exactly one signature.
        val signedTx = JsonObject(mapOf(
            "raw_data" to rawData,
            "raw_data_hex" to rawHex,
            "tx_id" to JsonPrimitive(transactionId),
            "signature" to JsonArray(listOf(JsonPrimitive(toHex(signature))))
        ))
        return RawTransaction(signedTx.toString())
    }

    /**
     * Uses the node client's signMessage, not the signHash call that signBytes uses.
     */
    fun signHash(privateKey: String, transactionHash: ByteArray) = hexToBytes(getNodeClient().signMessage(privateKey, toHex(transactionHash)))

    fun toBaseUnits(decimal: BigDecimal): BigInteger {
        // Multiplies by ten to the chain's decimals; toBigInteger then drops any fraction left
        // over, so 0.0000001 with 6 decimals becomes 0.
        return multiplyBy(decimal, getTen().pow(getChain().decimals)).toBigInteger()
    }

    fun encodeAddress(value: String): String {
        // Converts any address form the node client accepts into its hex encoding, the form the
        // account lookups use.
        return getNodeClient().formatAddress(value, AddressEncoding.hex())
    }

    suspend fun callFreezeBalance(privateKey: String, frozenBalance: Long, resource: String): BroadcastRecord {
        var request = JsonObject(
            mapOf(
                "owner_address" to JsonPrimitive(getNodeClient().formatWif(privateKey, AddressEncoding.hex())),
                "resource" to JsonPrimitive(resource),
                "frozen_balance" to JsonPrimitive(frozenBalance),
                "frozen_duration" to JsonPrimitive(3)
            )
        )
        val signedTx = callFullNode("wallet/freezebalance", request, privateKey)
        return send(signedTx)
    }

    suspend fun callUnfreezeBalance(privateKey: String, resource: String): BroadcastRecord {
        var request = JsonObject(
            mapOf(
                "owner_address" to JsonPrimitive(getNodeClient().formatWif(privateKey, AddressEncoding.hex())),
                "resource" to JsonPrimitive(resource),
            )
        )
        val signedTx = callFullNode("wallet/unfreezebalance", request, privateKey)

        return send(signedTx)
    }

    suspend fun callWithdrawBalance(privateKey: String): BroadcastRecord {
        var request = JsonObject(
            mapOf(
                "owner_address" to JsonPrimitive(getNodeClient().formatWif(privateKey, AddressEncoding.hex())),
            )
        )
        val signedTx = callFullNode("wallet/withdrawbalance", request, privateKey)

        return send(signedTx)
    }

    /**
     * The node only builds the unsigned transaction; it is signed locally and returned without
     * being broadcast.
     */
    internal suspend fun callFullNode(path: String, element : JsonElement, privateKey: String): RawTransaction {
        val response = getNodeClient().request(path, element)

        return signTransaction(response.jsonObject, privateKey)
    }

    suspend fun getAccountDetail(address: String): AccountDetail {
        // Takes an address in any form and converts it to hex before the lookup.
        return getNodeClient().getAccountDetail(encodeAddress(address))
    }
}
