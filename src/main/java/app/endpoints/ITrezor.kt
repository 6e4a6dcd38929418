/*
 * Implements the BlockChain calls for one token against a REST API with /api/v2 paths:
 * broadcasting raw transactions, reading address history, reading the balance and listing UTXOs.
 * Every request builds a new HttpProvider on a node picked at random from nodeUrls by the token's
 * chain code, so each retry may reach a different node. GET calls go through getRequest, which
 * retries recursively, while broadcast retries its POST once. getAllTransaction turns each JSON
 * transaction into Transaction items and passes them through enrichTransaction, which returns null
 * here.
 */
package app.endpoints

import app.wallet.bridge.BlockChain
import app.wallet.bridge.BroadcastResponse
import io.ktor.http.ContentType
import midas.base.http.asJsonArrayOrNull
import midas.base.http.asJsonObject
import midas.base.http.asJsonPrimitiveOrNull
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import midas.base.http.HttpProvider
import midas.base.http.getBigInteger
import midas.base.http.getBoolean
import midas.base.http.getInt
import midas.base.http.getLong
import midas.base.http.getString
import midas.base.http.parseElement
import midas.base.http.parseObject
import midas.base.model.Token
import midas.base.model.Transaction
import midas.base.model.UTXO
import midas.math.fromBigInteger
import midas.math.longToBigInteger
import midas.math.movePointByPowerOfTen
import midas.math.stripToPlainString
import midas.math.subtract
import midas.math.zero

/**
 * Base implementation for a Trezor-based API.
 */
interface ITrezor : BlockChain {

    val token: Token

    override suspend fun broadcast(rawTx: String): BroadcastResponse {
        // On any exception the POST is sent once more; if the second attempt also fails, that
        // exception propagates to the caller.
        val response = try {
            createProvider().simplePost("/api/v2/sendtx/", rawTx, ContentType.Text.Plain)
        } catch (ex: Exception) {
            createProvider().simplePost("/api/v2/sendtx/", rawTx, ContentType.Text.Plain)
        }
        val jsonObject = response.parseObject()
        // Success is judged only by a "result" string; otherwise the "error" text, or a fixed
        // message, becomes the thrown exception's message.
        val hash = jsonObject["result"]?.asJsonPrimitiveOrNull()?.content
        hash ?: throw Exception(jsonObject.asJsonObject()["error"]?.asJsonPrimitiveOrNull()?.content ?: "Broadcast failed!")
        return BroadcastResponse(hash, "Transaction succeeded!")
    }

    override suspend fun getAllTransaction(address: String, tokenFilter: Token, pageSize: Int, offset: Int): List<Transaction> {
        // Converts the offset to a 1-based page, so pageSize must be non-zero. For example, offset
        // 40 with pageSize 20 gives page 3, and offset 45 also gives page 3.
        val page = (offset / pageSize) + 1
        val httpParams = mutableMapOf("details" to "txslight", "pageSize" to pageSize.toString(), "page" to page.toString())
        // The contract filter is sent only when the filter token has a non-empty id.
        if (tokenFilter.tokenId.isNotEmpty()) {
            httpParams["contract"] = tokenFilter.tokenId
        }
        val params = httpParams.map { "${it.key}=${it.value}" }.joinToString("&")
        val jsonResponse = getRequest("/api/v2/address/$address?$params").asJsonObject()
        // A page number in the reply that differs from the one requested, such as when asking past
        // the last page, yields an empty list.
        if (page != jsonResponse.getInt("page")) return emptyList()
        val transactions = mutableListOf<Transaction>()
        jsonResponse["transactions"]?.asJsonArrayOrNull()?.map { it.asJsonObject() }?.forEach {
            // Senders are the first address of each input flagged isAddress, without duplicates; a
            // transaction with no "vin" array is skipped.
            val fromAddresses = it["vin"]?.asJsonArrayOrNull()?.filter { obj -> obj.asJsonObject().getBoolean("isAddress") }?.mapNotNull { o ->
                o.asJsonObject()["addresses"]?.asJsonArrayOrNull()?.firstOrNull()?.asJsonPrimitiveOrNull()?.content
            }?.distinct() ?: return@forEach
            // A sender is recorded only when there is exactly one distinct input address;
            // otherwise from is an empty string.
            val from = if (fromAddresses.size == 1) fromAddresses.single() else ""
            val toAddresses = it["vout"]?.asJsonArrayOrNull()?.filter { obj -> obj.asJsonObject().getBoolean("isAddress") }?.mapNotNull { o ->
                o.asJsonObject()["addresses"]?.asJsonArrayOrNull()?.firstOrNull()?.asJsonPrimitiveOrNull()?.content
            }?.filter { o -> o != from } ?: return@forEach
            // Recipients exclude the sender; with none left, as in a self-transfer, the queried
            // address is used.
            val to = toAddresses.firstOrNull() ?: address
            val outputValue = if (to != from) {
                // Takes the value of the first output whose JSON text contains the recipient
                // address, ignoring case.
                it["vout"]!!.asJsonArrayOrNull()!!.first { obj -> obj.toString().contains(to, true) }.asJsonObject().getBigInteger("value")
            } else null
            // For a self-transfer, the amount is the transaction value minus the outputs returning
            // to the sender. For example, a value of 1000 with 900 back to the sender gives 100.
            val changeValue = outputValue ?: run {
                val changeTotal = if (from.isNotEmpty()) {
                    it["vout"]!!.asJsonArrayOrNull()!!.filter { obj -> obj.toString().contains(from, true) }.map { obj -> obj.asJsonObject().getLong("value") }.sum().longToBigInteger()
                } else null
                it.getBigInteger("value").subtract(changeTotal ?: zero())
            }
            // Shifts the raw fee by token.decimals places. For example, 1500 with 8 decimals
            // becomes "0.000015" followed by the symbol.
            val fee = it.getBigInteger("fees").fromBigInteger().movePointByPowerOfTen(-token.decimals).stripToPlainString() + " " + token.symbol
            val valueObject = it.getLong("blockTime")
            val confObject = it.getInt("confirmations")
            // Zero confirmations means the transaction is still pending.
            val status = if (confObject > 0) Transaction.TransactionStatus.COMPLETED else Transaction.TransactionStatus.PENDING
            val item = Transaction(it.getString("txid"), from, to, fee, valueObject, "", status).apply {
                this.token = tokenFilter ?: this@ITrezor.token
                rawAmount = changeValue
            }
            // Items involving the queried address are kept as built, followed by any item that
            // enrichTransaction returns.
            if (from.equals(address, true) || to.equals(address, true)) {
                enrichTransaction(item, it)?.let { other ->
                    transactions.add(item)
                    transactions.add(other)
                } ?: transactions.add(item)
            } else {
                // Other items are rewritten with the queried address as sender; direction,
                // rawAmount and token are set again on the copy.
                val newItem = item.copy(from = address).apply {
                    direction = item.direction
                    rawAmount = item.rawAmount
                    token = item.token
                }
                // The rewritten item is kept only when enrichTransaction returns null.
                if (enrichTransaction(newItem, it) == null) transactions.add(newItem)
            }
        }
        return transactions
    }

    override suspend fun getChainBalance(address: String): Token {
        val jsonObject = getRequest("/api/v2/address/$address?details=basic").asJsonObject()
        val balance = jsonObject.getBigInteger("balance")
        // Returns token.copy() with the raw integer balance from the response set on it.
        return token.copy().apply { this.balance = balance }
    }

    /**
     * This is used to enrich a transaction item that has been fetched.
     */
    fun enrichTransaction(tx: Transaction, data: JsonObject): Transaction? {
        // Always null, so both branches above keep exactly one item for each transaction.
        return null
    }

    override suspend fun getUTXOs(address: String): List<UTXO> {
        // Expects a JSON array; any other reply throws at the non-null assertion.
        val jsonResponse = (getRequest("/api/v2/utxo/$address")).asJsonArrayOrNull()!!
        return jsonResponse.map { it as JsonObject }.map {
            // The UTXO value is passed on as the raw string from the response, and the fourth
            // argument is empty.
            UTXO(it.getString("value"), it.getString("txid"), it.getInt("vout"), "")
        }
    }

    /**
     * We have a provider capable of performing HTTP requests.
     */
    private fun createProvider(): HttpProvider {
        val baseUrl = getBaseUrl()
        return HttpProvider(baseUrl)
    }

    // Picks a random node for the chain; OMNI shares the BTC nodes
    private fun getBaseUrl() = nodeUrls[token.chainCode.replace("OMNI", "BTC")]?.randomOrNull() ?: ""

    /**
     * A common place for all REST GET requests..
     */
    suspend fun getRequest(url: String, retry: Int = 3): JsonElement {
        // Counts down from 3, so there are up to four attempts, each on a freshly chosen node; the
        // last failure is printed and rethrown.
        return try {
            createProvider().getString(url).parseElement()
        } catch (ex: Exception) {
            println("${token.chainCode}: Retry $retry")
            if (retry == 0) {
                ex.printStackTrace()
                throw ex
            } else getRequest(url, retry - 1)
        }
    }
}
