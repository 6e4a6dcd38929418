/*
 * Wraps a FIO chain holder around one private key to read FIO names, addresses, fees and funds
 * requests, and to submit signed FIO actions. Reads go through the channel from getApi, and signed
 * actions go through the service from getTransactionApi, which also decrypts request contents. The
 * three request listings share getFioRequests, which posts the derived public key with paging
 * values, turns each record into a FioRequest and fills in its decrypted fields. Each write method
 * passes the private key and a parameter map to the service and returns the resulting transaction
 * hash.
 */
package midas.shareView.chains.fio

import app.bnb.api.ChainHolder
import midas.network.ChainCode
import com.soywiz.klock.DateFormat
import com.soywiz.klock.DateTime
import com.soywiz.klock.parse
import hex.HexEncoder
import fio.chain.FIOChannel
import fio.chain.FioChainService
import app.fio2.FioAddressBundle
import app.fio2.FioNamesResponse
import app.crypto.Sha1Digest
import io.ktor.utils.io.core.toByteArray
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlin.collections.hashMapOf
import midas.base.http.getInt
import midas.base.http.getLong
import midas.base.http.getString
import midas.base.http.withJsonDefaults

/**
 * The private key is held for the object's lifetime; it signs every write, decrypts request
 * contents and is the source of the public key used in queries.
 */
class FioSdk(private val privateKey: String) : ChainHolder(ChainCode.FIO) {
    private fun getTransactionApi(): FioChainService {
        // The cast throws ClassCastException if the holder's client is not a FioChainService, so
        // every write and decryption depends on it.
        return this.getChainClient() as FioChainService
    }

    private fun getApi(): FIOChannel {
        return this.getChainInfo() as FIOChannel
    }

    private fun getPublicKey(): String {
        // The public key is derived again on every call; it is never cached.
        return this.getTransactionApi().getChannel().privateToAddress(this.privateKey)
    }

    /**
     * Posts the public key with limit and offset to apiPath, parses the record array chosen by
     * apiPath and decrypts each record's content. It returns the list, even if empty, and throws
     * with the response's message only when the record key is absent.
     */
    private suspend fun getFioRequests(apiPath: String, limit: Int, offset: Int): List<FioRequest> {
        val body = JsonObject(
            mapOf(
                "fio_public_key" to JsonPrimitive(this.getPublicKey()),
                "limit" to JsonPrimitive(limit),
                "offset" to JsonPrimitive(offset)
            )
        )
        val response =
            this.getApi().chainProvider.simplePost(apiPath, body, JsonObject.Companion.serializer())
        val data = response.jsonObject
        // First: key of the record list in the response, second: content type used for decryption
        val list = if (apiPath == "/get_obt_data") {
            "obt_data_records" to "recordobtdata"
        } else "requests" to "newfundsrequest"
        // The pattern has no zone field; each parsed time is converted to UTC before taking epoch
        // milliseconds.
        val dateFormat = DateFormat("yyyy-MM-dd'T'HH:mm:ss")

        val requestItems =
            data[list.first]?.jsonArray?.map { requestElem ->
                val json = requestElem.jsonObject
                val timeStamp = dateFormat.parse(json.getString("time_stamp")).utc.unixMillisLong
                FioRequest(
                    json.getInt("fio_request_id"),
                    json.getString("payer_fio_address"),
                    json.getString("payee_fio_address"),
                    json.getString("payer_fio_public_key"),
                    json.getString("payee_fio_public_key"),
                    json.getString("content"),
                    timeStamp,
                    json.getString("status", "requested"),
                )
            }

        // Each request is decrypted on its own, so one failure leaves only that request without
        // decrypted fields while the rest are still filled in.
        requestItems?.forEach { fioRequest ->
            try {
                var details: JsonObject
                // Decrypt with the payee public key first, fall back to the payer public key
                try {
                    // Any exception from the payee-key attempt, not only a key mismatch, triggers
                    // the payer-key attempt; if that also throws, the outer catch handles it.
                    val payeeRes =
                        this.getTransactionApi().decryptContent(
                            privateKey,
                            fioRequest.payeePublicKey,
                            fioRequest.content,
                            list.second
                        )
                    details = payeeRes.jsonObject
                } catch (e: Exception) {
                    val payerRes =
                        this.getTransactionApi().decryptContent(
                            privateKey,
                            fioRequest.payerPublicKey,
                            fioRequest.content,
                            list.second
                        )
                    details = payerRes.jsonObject
                }

                // Fields are assigned in order, so if a later key is missing and getString throws,
                // the fields already set keep their decrypted values.
                fioRequest.amount = details.getString("amount")
                fioRequest.chainCode = details.getString("chain_code")
                fioRequest.symbol = details.getString("token_code")
                fioRequest.memo = details.getString("memo")
                fioRequest.txHash = details.getString("obt_id")
                fioRequest.payerPublicAddress = details.getString("payer_public_address")
                fioRequest.payeePublicAddress = details.getString("payee_public_address")
            } catch (e: Exception) {
                // The failure is only printed, and the caller receives the request with its
                // encrypted content and without decrypted details.
                println(e.message)
            }
        }
        // A JSON null or a non-array value under the record key makes jsonArray throw earlier, so
        // this branch is reached only when the key is missing.
        return requestItems ?: throw Exception(data.getString("message"))
    }

    /**
     * Rejects an empty FIO address before anything is signed, then encodes each TokenPublicAddress
     * to a JSON element so the parameter map carries JSON trees rather than Kotlin objects.
     */
    suspend fun addPublicAddresses(
        fioAddress: String,
        publicAddresses: List<TokenPublicAddress>,
        fee: Long
    ): String {
        if (fioAddress.isEmpty()) {
            throw Exception("fio_address is required")
        }
        return getTransactionApi().addPubAddress(
            this.privateKey,
            hashMapOf(
                "fio_address" to fioAddress,
                "public_addresses" to publicAddresses.map {
                    Json.withJsonDefaults().encodeToJsonElement(TokenPublicAddress.Companion.serializer(), it)
                },
                "fee" to fee
            )
        ).result.txHash
    }

    /**
     * Only the request id and fee are sent; the other fields of request are ignored.
     */
    suspend fun cancelRequest(request: FioRequest, fee: Long): String {
        return this.getTransactionApi().cancelFundsRequest(
            this.privateKey,
            hashMapOf(
                "fio_request_id" to request.idRequest,
                "fee" to fee
            )
        ).result.txHash
    }

    /**
     * Resolves one FIO address to its expiration, bundle countdown and linked public addresses by
     * reading the fionames table through an i128 secondary index.
     */
    suspend fun getAddressDetail(fioAddress: String): FioAddressBundle {
        if (fioAddress.isEmpty()) {
            throw Exception("fio_address is required")
        }
        // Lower bound for the name lookup: first 16 bytes of the address digest, hex-encoded
        val hash = HexEncoder.encode(
            Sha1Digest.digest(fioAddress.toByteArray()).take(16).toByteArray()
        )
        // With limit 1, the table query returns at most the first row whose index key is at or
        // above the hash.
        val result = this.getApi().getTableRows(
            mapOf(
                "json" to "true",
                "index_position" to "5",
                "limit" to "1",
                "key_type" to "i128",
                "lower_bound" to hash,
                "code" to "fio.address",
                "scope" to "fio.address",
                "table" to "fionames"
            )
        )
        // An empty row list and a name mismatch both end in the same "Address not found" error.
        val item = result.firstOrNull()?.jsonObject ?: throw Exception("Address not found")
        // The row at or above the key may belong to another name, so the name must match.
        if (!fioAddress.equals(item.getString("name"), ignoreCase = true)) {
            throw Exception("Address not found")
        }
        // Expiration is read as seconds and multiplied by 1000 for milliseconds, so 100 becomes
        // 100000; it is then formatted with the same pattern used for request timestamps.
        var localDate =
            DateTime.fromUnix(item.getLong("expiration") * 1000).format("yyyy-MM-dd'T'HH:mm:ss")
        val address = FioAddress(
            fioAddress, localDate
        )
        val remainder = item.getInt("bundleeligiblecountdown")
        val addresses =
            item["addresses"]?.jsonArray ?: throw Exception("Parse Error")
        val publicAddresses: List<TokenPublicAddress> =
            Json.withJsonDefaults().decodeFromJsonElement<List<TokenPublicAddress>>(addresses)
        return FioAddressBundle(address, remainder, publicAddresses)
    }

    /**
     * The "/get_obt_data" path makes getFioRequests read obt_data_records and decrypt them as
     * recordobtdata.
     */
    suspend fun getCompletedRequests(limit: Int, offset: Int): List<FioRequest> {
        return this.getFioRequests(
            "/get_obt_data",
            limit,
            offset
        )
    }

    /**
     * contract.code selects which fee is queried for the given FIO address.
     */
    suspend fun getFee(fioAddress: String, contract: EndPoint): Long {
        // The fee is returned as the channel reports it, with no checks here.
        return this.getApi().getFeeAmount(contract.code, fioAddress)
    }

    /**
     * Both fio_domains and fio_addresses must be present as arrays; if either is missing, the call
     * throws with the response's message, which may be null.
     */
    suspend fun getFioNames(): FioNamesResponse {
        val response = this.getApi().getFioNames(this.getPublicKey())
        // The safe cast turns a missing or non-array value into null, so the call throws instead
        // of failing on a cast.
        val domains = ((response["fio_domains"] as? JsonArray)?.map {
            Json.withJsonDefaults().decodeFromJsonElement(
                FioDomain.Companion.serializer(),
                it
            )
        })
            ?: throw Exception((response["message"] as? JsonPrimitive)?.content)

        val addresses = (response["fio_addresses"] as? JsonArray)?.map {
            Json.withJsonDefaults().decodeFromJsonElement(
                FioAddress.Companion.serializer(),
                it
            )
        }
            ?: throw Exception((response["message"] as? JsonPrimitive)?.content)

        return FioNamesResponse(domains, addresses)
    }

    /**
     * Any path other than "/get_obt_data" reads the requests key and decrypts as newfundsrequest.
     */
    suspend fun getPendingRequests(limit: Int, offset: Int): List<FioRequest> {
        return this.getFioRequests(
            "/get_pending_fio_requests",
            limit,
            offset
        )
    }

    /**
     * Only the FIO address is checked for emptiness; chain and token codes are passed through
     * unchanged.
     */
    suspend fun getPublicAddress(fioAddress: String, chainCode: String, tokenCode: String): String {
        if (fioAddress.isEmpty()) {
            throw Exception("fio_address is required")
        }
        return this.getApi().getPubAddress(fioAddress, chainCode, tokenCode)
    }

    /**
     * Uses the same requests key and newfundsrequest content type as pending requests.
     */
    suspend fun getSentRequests(limit: Int, offset: Int): List<FioRequest> {
        return this.getFioRequests(
            "/get_sent_fio_requests",
            limit,
            offset
        )
    }

    /**
     * Only payeePublicAddress is required here; amount, codes and memo are sent exactly as set on
     * request.
     */
    suspend fun newFundRequest(request: FioRequest, fee: Long): String {
        if (request.payeePublicAddress.isEmpty()) {
            throw Exception("payee_public_address is required")
        }
        return this.getTransactionApi().newFundsRequest(
            this.privateKey,
            hashMapOf(
                "payee_fio_name" to request.payeeFioAddress,
                "payer_fio_name" to request.payerFioAddress,
                "payee_public_address" to request.payeePublicAddress,
                "amount" to request.amount,
                "chain_code" to request.chainCode,
                "token_code" to request.symbol,
                "memo" to request.memo,
                "fee" to fee
            )
        ).result.txHash
    }

    /**
     * Sends txHash as obt_id together with the request id, so both must be set, either by the
     * caller or by decryption in getFioRequests.
     */
    suspend fun recordPaidRequest(request: FioRequest, fee: Long): String {
        return this.getTransactionApi().recordObt(
            this.privateKey,
            hashMapOf(
                "obt_id" to request.txHash,
                "fio_request_id" to request.idRequest,
                "payee_fio_address" to request.payeePublicKey,
                "payee_fio_name" to request.payeeFioAddress,
                "payer_fio_name" to request.payerFioAddress,
                "payee_public_address" to request.payeePublicAddress,
                "payer_public_address" to request.payerPublicAddress,
                "amount" to request.amount,
                "chain_code" to request.chainCode,
                "token_code" to request.symbol,
                "memo" to request.memo,
                "fee" to fee
            )
        ).result.txHash
    }

    /**
     * Has the same parameter shape as cancelRequest: only idRequest and fee are sent.
     */
    suspend fun rejectRequest(request: FioRequest, fee: Long): String {
        return this.getTransactionApi().rejectFundsRequest(
            this.privateKey,
            hashMapOf(
                "fio_request_id" to request.idRequest,
                "fee" to fee
            )
        ).result.txHash
    }

    /**
     * Mirrors addPublicAddresses, with the same empty-address check and element encoding, but
     * calls the removal action.
     */
    suspend fun removePublicAddresses(
        fioAddress: String,
        publicAddresses: List<TokenPublicAddress>,
        fee: Long
    ): String {
        if (fioAddress.isEmpty()) {
            throw Exception("fio_address is required")
        }
        return this.getTransactionApi().removePubAddress(
            this.privateKey,
            hashMapOf(
                "fio_address" to fioAddress,
                "public_addresses" to publicAddresses.map {
                    Json.withJsonDefaults().encodeToJsonElement(TokenPublicAddress.Companion.serializer(), it)
                },
                "fee" to fee
            )
        ).result.txHash
    }

    /**
     * Sends only the address and fee; the empty-address check runs before any signing.
     */
    suspend fun renewFioAddress(fioAddress: String, fee: Long): String {
        if (fioAddress.isEmpty()) {
            throw Exception("fio_address is required")
        }
        return this.getTransactionApi().renewFioAddress(
            this.privateKey,
            hashMapOf(
                "fio_address" to fioAddress,
                "fee" to fee
            )
        ).result.txHash
    }
}
