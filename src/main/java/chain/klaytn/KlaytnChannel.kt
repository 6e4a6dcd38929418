/*
 * Reads Klaytn account history and balances from a scope REST service, and adapts the inherited
 * Ethereum channel to Klaytn RPC names and networks. getAllTransaction picks native transfers,
 * token transfers, or both merged newest first. getChainTransaction and getTokenTransaction fetch
 * these, each requesting the same page derived from pageSize and total. loadTokens combines
 * fetchToken's result with nonzero token balances, matching each balance to token metadata from
 * the same response. Network parameters and RPC method names are supplied through overrides of
 * BaseEthChannel.
 */
package chain.klaytn

import midas.base.http.HttpProvider
import midas.base.http.getBigInteger
import midas.base.http.getInt
import midas.base.http.getLong
import midas.base.http.getString
import midas.base.http.parseObject
import midas.base.model.Token
import midas.base.model.Transaction
import midas.chain.eth.BaseEthChannel
import midas.math.fromBigInteger
import midas.math.movePointByPowerOfTen
import midas.math.stripToPlainString
import midas.base.http.asIterableOrNull
import midas.base.http.asJsonObject

class KlaytnChannel constructor(chain: KlaytnChainConfig) : BaseEthChannel(chain) {
    private val symbol = "ETH"
    private val cypressConfig =
        NetworkParam("https://kaikas.cypress.klaytn.net:8651/", 8217)
    private val baobabConfig =
        NetworkParam("https://api.baobab.klaytn.net:8651/", 1001)
    /**
     * Created on first use, so building the channel sets up no HTTP client; account queries append
     * the address and a path to this base URL.
     */
    private val scopeProvider by lazy {
        HttpProvider("https://api-cypress.scope.klaytn.com/v1/accounts/")
    }


    /**
     * Every request in this class goes through this getter, which returns scopeProvider.
     */
    private val provider:HttpProvider
        get() {
            return scopeProvider
        }

    private suspend fun getChainTransaction(
        address: String,
        pageSize: Int,
        total: Int
    ): List<Transaction> {
        // Pages are 1-based and total is how many items are already held: with total 40 and
        // pageSize 20 this asks for page 3; a pageSize of 0 throws ArithmeticException.
        val page = (total / pageSize) + 1
        val parameters = hashMapOf(
            "limit" to pageSize.toString(),
            "page" to page.toString()
        )
        val data = provider.getString("$address/txs", parameters).parseObject()
        // A response without a result array gives an empty list rather than an error.
        val jsonArray = data.get("result")?.asIterableOrNull() ?: return listOf()

        // The fee is the raw integer shifted by chainInfo.decimals places and suffixed with the
        // native symbol, so with 18 decimals a raw 10^18 reads as 1; txStatus 1 means COMPLETED
        // and any other value means ERROR.
        return jsonArray.map { it.asJsonObject() }.map { json ->
            Transaction(
                json.getString("txHash"),
                json.getString("fromAddress"),
                json.getString("toAddress"),
                json.getBigInteger("fee").fromBigInteger().movePointByPowerOfTen(-chainInfo.decimals).stripToPlainString() +
                    " " + chainInfo.nativeToken.symbol,
                json.getLong("createdAt"),
                "",
                if (json.getInt("txStatus") == 1) Transaction.TransactionStatus.COMPLETED
                else Transaction.TransactionStatus.ERROR,
            ).also { transaction ->
                transaction.token = token
                // The amount stays as the raw integer, unlike the formatted fee string above.
                transaction.rawAmount = json.getBigInteger("amount")
            }
        }
    }

    private suspend fun getTokenTransaction(
        address: String,
        token: Token?,
        pageSize: Int,
        total: Int
    ): List<Transaction> {
        // Same 1-based page rule as in getChainTransaction.
        val page = (total / pageSize) + 1
        val parameters = hashMapOf(
            "limit" to pageSize.toString(),
            "page" to page.toString()
        )
        val data = provider.getString("$address/transfers", parameters).parseObject()
        // Metadata for the tokens in the response comes from this object; only its values are
        // read, its keys are ignored, and a missing object yields an empty list.
        val jsonTokens = data.get("tokens")?.asJsonObject() ?: return listOf()
        val tokens = jsonTokens.map { (_, v) ->
            val _json = v.asJsonObject()
            Token(
                tokenId = _json.getString("tokenAddress"),
                name = _json.getString("tokenName"),
                symbol = _json.getString("symbol"),
                decimals = _json.getInt("decimals"),
                type = _json.getString("tokenType"),
                logo = _json.getString("image")
            )
        }
        // result is not used
        token?.tokenId.equals("", true)
        val jsonArray = data.get("result")?.asIterableOrNull() ?: return listOf()

        // Transfers use parentHash as their hash, carry no fee and are always marked COMPLETED.
        return jsonArray.map { it.asJsonObject() }
            .filter {
                val tokenAddress = it.getString("tokenAddress")
                val filterAddress = token?.tokenId
                // With no token every transfer is kept; otherwise tokenAddress must equal the
                // token's tokenId, ignoring case.
                return@filter if (filterAddress != null) {
                    tokenAddress.equals(filterAddress, true)
                } else true
            }.map { json ->
                Transaction(
                    json.getString("parentHash"),
                    json.getString("fromAddress"),
                    json.getString("toAddress"),
                    "",
                    json.getLong("createdAt"),
                    "",
                    Transaction.TransactionStatus.COMPLETED
                ).also{
                    it.rawAmount = json.getBigInteger("amount")
                    val tokenAddress = json.getString("tokenAddress")
                    // This match is case-sensitive, and a transfer whose tokenAddress is absent
                    // from the metadata makes first throw NoSuchElementException.
                    it.token = tokens.first { token -> token.tokenId == tokenAddress }
                }

            }
    }

    override val nativeTokenSymbol: String get() {
        return this.symbol
    }

    override suspend fun getAllTransaction(
        address: String,
        token: Token,
        pageSize: Int,
        total: Int
    ): List<Transaction> {
        // A token other than the default code selects token transfers, the default code selects
        // native transfers, and the null branch falls through to the run block below.
        val result = when {
            token == null -> null
            !token.isDefaultCode -> getTokenTransaction(address, token, pageSize, total)
            else -> getChainTransaction(address, pageSize, total)
        }

        // Native and token transfers fetched for the same page are merged and ordered by
        // timeInSecond, newest first, so the result can hold up to twice pageSize items.
        return result ?: run {
            val transactions = getChainTransaction(address, pageSize, total)
            (transactions + getTokenTransaction(address, null, pageSize, total))
                .sortedByDescending { it.timeInSecond }
        }
    }

    override suspend fun loadTokens(address: String): List<Token> {
        // The result of fetchToken always comes first; the early returns below keep only it when
        // the response lacks tokens or result.
        val mutableTokens = mutableListOf(fetchToken(address))

        //Get From Api
        val jsonObject = provider.getString("$address/balances").parseObject()
        val jsonTokens = jsonObject.get("tokens")?.asJsonObject()?: return mutableTokens
        val jsonBalances = jsonObject.get("result")?.asIterableOrNull() ?: return mutableTokens
        // Balances whose amount string is exactly "0" are dropped.
        val tokens = jsonBalances.filter { it.asJsonObject().getString("amount") != "0" }
        val tokenList = jsonTokens.map { (_, v) ->
            val _json = v.asJsonObject()
            Token(
                tokenId = _json.getString("tokenAddress"),
                name = _json.getString("tokenName"),
                symbol = _json.getString("symbol"),
                decimals = _json.getInt("decimals"),
                type = _json.getString("tokenType"),
                logo = _json.getString("image")
            )
        }
        val balances = tokens.map { b ->
            val token = b.asJsonObject()
            // The lookup is an exact tokenId match and throws NoSuchElementException when metadata
            // is missing; the matched Token object is then mutated to hold the raw balance.
            val t = tokenList.first { it.tokenId == token.getString("tokenAddress") }
            t.balance = token.getBigInteger("amount")
            t
        }
        return mutableTokens + balances
    }

    /**
     * Main network is the Cypress endpoint declared above.
     */
    override val mainNetParam: NetworkParam get() {
        return cypressConfig
    }

    override fun getRpcMethodName(method: String): String {
        // Generic names map to their klay_ counterparts, except net_version, which becomes
        // net_networkID; any other name throws.
        return when (method) {
            "gasPrice" -> {
                "klay_gasPrice"
            }
            "getTransactionCount" -> {
                "klay_getTransactionCount"
            }
            "getBalance" -> {
                "klay_getBalance"
            }
            "net_version" -> {
                "net_networkID"
            }
            "getTransactionReceipt" -> {
                "klay_getTransactionReceipt"
            }
            "sendRawTransaction" -> {
                "klay_sendRawTransaction"
            }
            "estimateGas" -> {
                "klay_estimateGas"
            }
            else -> {
                throw Exception("KLAY not supported $method method!")
            }
        }
    }

    /**
     * Test network is the Baobab endpoint declared above.
     */
    override val testNetParam: NetworkParam get() {
        return baobabConfig
    }

}
