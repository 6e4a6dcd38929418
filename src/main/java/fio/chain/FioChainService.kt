/*
 * Builds, signs and broadcasts FIO chain actions through one FIOChannel that is created lazily on
 * first use and shared by every call. Each action method reads its fields from a params HashMap,
 * turns them into JSON strings or arrays, and hands them with the private key to broadcast.
 * broadcast adds reference-block data, chain id, sender address, encoded key, expiry and tp_id,
 * merges in the action fields, has the channel sign the result, and submits the signed data.
 * decryptContent skips the chain: it passes the key pair and content straight to the channel's
 * decrypt.
 */
package fio.chain

import app.wallet.bridge.BaseWalletProvider
import app.wallet.bridge.BroadcastRecord
import app.wallet.bridge.RawTransaction
import com.soywiz.klock.DateTime
import midas.base.http.asLong
import midas.base.http.asPrimitive
import midas.base.http.longToJson
import midas.base.http.stringToJson
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import midas.base.model.SignResult
import util.data.getString
import util.data.getOr
import util.data.hasKey
import java.util.Objects

class FioChainService(private val chain: FioChainConfig) : BaseWalletProvider() {
    /**
     * Without this rename, the property's JVM getter would also be named getChannel() and clash
     * with the overriding getChannel() below, so the JVM getter is renamed to channelLazy.
     */
    @get:JvmName("channelLazy")
    val channel: FIOChannel by lazy {
        FIOChannel(chain)
    }

    override fun getChain(): FioChainConfig {
        return chain
    }

    /**
     * Reading the lazy property here means the first caller of getChannel, or of any action,
     * triggers creation of the FIOChannel.
     */
    override fun getChannel(): FIOChannel {
        return channel
    }

    /**
     * Makes two network reads before signing: getInfo for the last irreversible block number, then
     * getBlock for that block's prefix and number. Both are needed for the reference fields, so a
     * failure in either read stops the action before anything is signed.
     */
    private suspend fun broadcast(privateKey: String, params: Map<String, JsonElement>): BroadcastRecord {
        val address = channel.privateToAddress(privateKey)

        val chainInfo = channel.getInfo()

        // The last irreversible block is the reference block, so the signed data points at a block
        // the chain will not roll back.
        val ref_block_num = chainInfo.getValue("last_irreversible_block_num").asPrimitive().asLong()
        val refBlock = channel.getBlock(ref_block_num)

        val ref_block_prefix = refBlock.getValue("ref_block_prefix").asPrimitive().asLong()
        val block_num = refBlock.getValue("block_num").asPrimitive().asLong()
        // expiry in unix seconds, 3500 s from now
        val expiry = DateTime.nowUnixLong() / 1000 + 3500

        println(expiry)

        println(DateTime.now())

        // Holds the fields shared by every action; the private key is passed through
        // channel.encodePrivateKey rather than sent raw.
        val map = mapOf<String, JsonElement>(
            "ref_block_prefix" to longToJson(ref_block_prefix),
            "block_num" to longToJson(block_num),
            "chain_id" to channel.networkParam.chainId.stringToJson(),
            "address" to address.stringToJson(),
            "private_key" to channel.encodePrivateKey(privateKey).stringToJson(),
            "expiry_time" to longToJson(expiry),
            "tp_id" to "provider@example".stringToJson()
        )

        // With Kotlin's map plus, entries from params replace base entries with the same key. An
        // action map containing, say, "address" would override the derived sender address. No
        // current caller reuses a base key.
        val data = JsonObject(map + params)
        val signedData = channel.sign(data)

        // The signed payload is wrapped as a RawTransaction, and its data is paired with the
        // signature in a SignResult. The same rt is returned in the BroadcastRecord with the
        // channel's response.
        val rt = RawTransaction(signedData.data)
        val signResult = SignResult(rt.data, signedData.signature)
        val resp = channel.broadcast(signResult)

        return BroadcastRecord(rt, resp)
    }

    /**
     * If the key payer_fio_address is present, the method uses its value. Otherwise it asks the
     * channel for the payer name's public address, passing "FIO" as both chain and token code,
     * which costs one extra network call. memo, hash and offline_url default to empty strings when
     * absent.
     */
    suspend fun newFundsRequest(privateKey: String, params: HashMap<String, Any>): BroadcastRecord {
        val amount = params.getString("amount")
        val payerFioName = params.getString("payer_fio_name")
        val payerFioAddress = if(params.hasKey("payer_fio_address")){
            params.getString("payer_fio_address")
        }else{
            channel.getPubAddress(payerFioName, "FIO", "FIO")
        }

        val payeeFioName = params.getString("payee_fio_name")
        val payeePublicAddress = params.getString("payee_public_address")
        val chainCode = params.getString("chain_code")
        val tokenCode = params.getString("token_code")
        val memo = params.getOr("memo", "")
        val hash = params.getOr("hash", "")
        val offlineUrl = params.getOr("offline_url", "")

        val fee = params.getString("fee")

        return broadcast(
            privateKey,
            mapOf(
                "command" to "newfundsrequest".stringToJson(),
                "fee" to fee.stringToJson(),
                "amount" to amount.stringToJson(),
                "payer_fio_name" to payerFioName.stringToJson(),
                "payer_fio_address" to payerFioAddress.stringToJson(),
                "payee_fio_name" to payeeFioName.stringToJson(),
                "payee_public_address" to payeePublicAddress.stringToJson(),
                "chain_code" to chainCode.stringToJson(),
                "token_code" to tokenCode.stringToJson(),
                "memo" to memo.stringToJson(),
                "hash" to hash.stringToJson(),
                "offline_url" to offlineUrl.stringToJson()
            )
        )
    }

    /**
     * Only memo, hash, offline_url and obt_id are optional, each defaulting to an empty string.
     * Every other field, including fio_request_id, is read with getString.
     */
    suspend fun recordObt(privateKey: String, params: HashMap<String, Any>): BroadcastRecord {
        val payeeFioAddress = params.getString("payee_fio_address")
        val payerFioName = params.getString("payer_fio_name")
        val payeeFioName = params.getString("payee_fio_name")
        val payerPublicAddress = params.getString("payer_public_address")
        val payeePublicAddress = params.getString("payee_public_address")
        val amount = params.getString("amount")
        val chainCode = params.getString("chain_code")
        val tokenCode = params.getString("token_code")
        val memo = params.getOr("memo", "")
        val hash = params.getOr("hash", "")
        val offlineUrl = params.getOr("offline_url", "")
        val obtId = params.getOr("obt_id", "")
        val fioRequestId = params.getString("fio_request_id")

        val fee = params.getString("fee")

        return broadcast(
            privateKey,
            mapOf(
                "command" to "recordobt".stringToJson(),
                "fee" to fee.stringToJson(),
                "payee_fio_address" to payeeFioAddress.stringToJson(),
                "payer_fio_name" to payerFioName.stringToJson(),
                "payee_fio_name" to payeeFioName.stringToJson(),
                "payer_public_address" to payerPublicAddress.stringToJson(),
                "payee_public_address" to payeePublicAddress.stringToJson(),
                "amount" to amount.stringToJson(),
                "chain_code" to chainCode.stringToJson(),
                "token_code" to tokenCode.stringToJson(),
                "memo" to memo.stringToJson(),
                "hash" to hash.stringToJson(),
                "offline_url" to offlineUrl.stringToJson(),
                "obt_id" to obtId.stringToJson(),
                "fio_request_id" to fioRequestId.stringToJson()
            )
        )
    }

    suspend fun rejectFundsRequest(privateKey: String, params: HashMap<String, Any>): BroadcastRecord {
        // If the key is missing or maps to null, requireNonNull throws NullPointerException with
        // message "fee required". Any non-null value is turned into text with toString, so a
        // numeric fee of 5 is sent as "5".
        val fee = Objects.requireNonNull<String>(params["fee"]?.toString(), "fee required")
        val fioRequestId = Objects.requireNonNull<String>(params["fio_request_id"]?.toString(), "fio_request_id required")

        return broadcast(
            privateKey,
            mapOf(
                "command" to "rejectfundsrequest".stringToJson(),
                "fee" to fee.stringToJson(),
                "fio_request_id" to fioRequestId.stringToJson()
            )
        )
    }

    /**
     * Removes the given public addresses from a FIO address. It takes the same inputs as
     * addPubAddress and differs only in the command string.
     */
    suspend fun removePubAddress(privateKey: String, params: HashMap<String, Any>): BroadcastRecord {
        val fioAddress = params.getString("fio_address")
        // The value must already be a List of JsonElement entries. It is placed unchanged into a
        // JsonArray, so each entry's JSON shape is sent exactly as given.
        val publicAddresses = params["public_addresses"] as List<JsonElement>
        val fee = params.getString("fee")

        return broadcast(
            privateKey,
            mapOf(
                "command" to "removepubaddress".stringToJson(),
                "fio_address" to fioAddress.stringToJson(),
                "fee" to fee.stringToJson(),
                "public_addresses" to JsonArray(publicAddresses)
            )
        )
    }

    /**
     * Sends only fio_address and fee under the renewfioaddress command.
     */
    suspend fun renewFioAddress(privateKey: String, params: HashMap<String, Any>): BroadcastRecord {
        val fioAddress = params.getString("fio_address")
        val fee = params.getString("fee")

        return broadcast(
            privateKey,
            mapOf(
                "command" to "renewfioaddress".stringToJson(),
                "fio_address" to fioAddress.stringToJson(),
                "fee" to fee.stringToJson()
            )
        )
    }

    /**
     * The receiver param is sent under the key payee_public_key. fee is required through
     * requireNonNull, as in rejectFundsRequest, so a missing fee fails with "fee required".
     */
    override suspend fun send(privateKey: String, params: HashMap<String, Any>): BroadcastRecord {
        val receiver = params.getString("receiver")
        val amount = params.getString("amount")
        val fee = Objects.requireNonNull<String>(params["fee"]?.toString(), "fee required")

        return broadcast(
            privateKey,
            mapOf(
                "command" to "transfer".stringToJson(),
                "fee" to fee.stringToJson(),
                "payee_public_key" to receiver.stringToJson(),
                "amount" to amount.stringToJson()
            )
        )
    }

    /**
     * Adds the given public addresses to a FIO address. Its inputs are built the same way as in
     * removePubAddress, but the command is addpubaddress.
     */
    suspend fun addPubAddress(privateKey: String, params: HashMap<String, Any>): BroadcastRecord {
        val fioAddress = params.getString("fio_address")
        val publicAddresses = params["public_addresses"] as List<JsonElement>

        val fee = params.getString("fee")

        return broadcast(
            privateKey,
            mapOf(
                "command" to "addpubaddress".stringToJson(),
                "fio_address" to fioAddress.stringToJson(),
                "fee" to fee.stringToJson(),
                "public_addresses" to JsonArray(publicAddresses)
            )
        )
    }

    /**
     * Uses the same two inputs and null checks as rejectFundsRequest; only the command string
     * differs.
     */
    suspend fun cancelFundsRequest(privateKey: String, params: HashMap<String, Any>): BroadcastRecord {
        val fee = Objects.requireNonNull<String>(params["fee"]?.toString(), "fee required")
        val fioRequestId = Objects.requireNonNull<String>(params["fio_request_id"]?.toString(), "fio_request_id required")

        return broadcast(
            privateKey,
            mapOf(
                "command" to "cancelfundsrequest".stringToJson(),
                "fee" to fee.stringToJson(),
                "fio_request_id" to fioRequestId.stringToJson()
            )
        )
    }

    /**
     * This method is not suspending and makes no getInfo or getBlock calls. It encodes the private
     * key the same way broadcast does and returns whatever JsonElement the channel's decrypt
     * yields.
     */
    fun decryptContent(privateKey: String, publicKey: String, content: String, contentType: String): JsonElement {
        val data = JsonObject(
            mapOf(
                "private_key" to channel.encodePrivateKey(privateKey).stringToJson(),
                "public_key" to publicKey.stringToJson(),
                "content" to content.stringToJson(),
                "content_type" to contentType.stringToJson()
            )
        )
        return channel.decrypt(data)
    }
}
