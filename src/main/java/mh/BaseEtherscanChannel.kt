/*
 * Loads account data for an Ethereum-style chain from a block explorer, with subclasses supplying
 * the API base URL, the site URL and optionally an API key. Transaction histories come from the
 * JSON API: the txlist action gives native coin transfers and the tokentx action gives token
 * transfers. Both loaders turn gasUsed times gasPrice into a fee string in native-token units.
 * Held tokens are found by scanning the HTML address page on the site URL, and loadTokens appends
 * them to the base class's token list. getAllTransaction picks one of the two loaders from the
 * token's isDefaultCode flag.
 */
package mh

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.http.URLBuilder
import midas.math.multiply
import midas.math.fromBigInteger
import midas.math.movePointByPowerOfTen
import midas.math.stripToPlainString
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import midas.base.http.HttpProvider
import midas.base.http.getBigInteger
import midas.base.http.getInt
import midas.base.http.getLong
import midas.base.http.getString
import midas.base.http.parseObject
import midas.base.model.Token
import midas.base.model.Transaction
import midas.chain.eth.BaseEthChannel
import app.wallet.bridge.ChainInfo
import app.http2.HttpClientFactory.createClient as httpClient

abstract class BaseEtherscanChannel(chain: ChainInfo) : BaseEthChannel(chain) {
    /**
     * Defaults to an empty key, which is still sent as the apikey parameter in both API requests.
     */
    open fun getApiKey() = ""
    abstract fun getSiteUrl(): String
    abstract fun getBaseUrl(): String

    /**
     * This is a getter, so the marker is rebuilt with the current tokenStandard on each access.
     * Its length locates the first character of the contract address that follows it in the page.
     */
    private val tokenLink: String
        get() = "<li class='list-custom list-custom-$tokenStandard'><a class='link-hover d-flex justify-content-between align-items-center' href='/token/"

    /**
     * Lazy, so the overridden getBaseUrl is not called while the base class is still being
     * constructed.
     */
    private val httpProvider by lazy {
        HttpProvider(getBaseUrl())
    }

    override suspend fun loadTokens(address: String): List<Token> {
        val tokens = super.loadTokens(address)
        // Scraped balances are appended after the base class's tokens with a plain +, so nothing
        // here removes a token that appears in both lists.
        return tokens + getTokenBalance(address)
    }

    /**
     * Loads the native coin transactions of [address] with the `txlist` action.
     * [offset] is the page size, the page number is derived from [limit].
     */
    private suspend fun getChainTransaction(
            address: String,
            offset: Int,
            limit: Int,
    ): List<Transaction> {
        // With offset 20 and limit 40, the page is 40 / 20 + 1 = 3, and a limit of 0 gives page 1.
        // An offset of 0 throws ArithmeticException from the integer division.
        val page = limit / offset + 1
        val params =
                hashMapOf(
                        "module" to "account",
                        "action" to "txlist",
                        "sort" to "desc",
                        "address" to address,
                        "offset" to offset.toString(),
                        "page" to "$page",
                        "apikey" to getApiKey()
                )
        // When the response has no result field, the safe-call chain yields null and the function
        // returns an empty list.
        return httpProvider.getString("", params).parseObject()["result"]?.jsonArray?.map { it.jsonObject }?.map { transaction ->
            val status =
                    if (transaction.getString("isError") == "1") Transaction.TransactionStatus.ERROR
                    else Transaction.TransactionStatus.COMPLETED
            // The fee in smallest units is gasUsed * gasPrice. For example, 21000 gas at
            // 2000000000 gives 42000000000000, which becomes 0.000042 followed by the symbol when
            // the native token has 18 decimals.
            val gasFee = multiply(transaction.getBigInteger("gasUsed"), transaction.getBigInteger("gasPrice"))
            val fee =
                    gasFee
                            .fromBigInteger()
                            .movePointByPowerOfTen(-chainInfo.nativeToken.decimals)
                            .stripToPlainString() +
                            " ${chainInfo.nativeToken.symbol}"
            Transaction(transaction.getString("hash"), transaction.getString("from"), transaction.getString("to"), fee, transaction.getLong("timeStamp"), "", status).apply {
                token = chainInfo.nativeToken
                rawAmount = transaction.getBigInteger("value")
                // Non-empty input data is checked first, so a contract call sent by the address is
                // classed SMART_CONTRACT, not OUT. The sender comparison ignores case, so hex
                // addresses that differ only in letter case still match.
                direction = when {
                    transaction.getString("input").removePrefix("0x").isNotEmpty() -> Transaction.TransactionDirection.SMART_CONTRACT
                    this.from.equals(address, true) -> Transaction.TransactionDirection.OUT

                    else -> Transaction.TransactionDirection.IN
                }
            }
        } ?: emptyList()
    }

    /**
     * Scans the address page for token links, resolves the addresses with fetchTokens, copies any
     * USD rate shown next to each token into its price, and returns what refreshTokens makes of
     * the list.
     */
    private suspend fun getTokenBalance(address: String): List<Token> {
        val client = httpClient()
        val api = "${getSiteUrl()}/address/$address"
        val query = emptyMap<String, String>()
        val urlBuilder = URLBuilder(api)
        for ((key, value) in query) {
            urlBuilder.parameters.append(key, value)
        }
        val request = HttpRequestBuilder().apply {
            url(urlBuilder.buildString())
            method = HttpMethod.Get
        }
        val html = HttpStatement(request, client).receive<String>()
        var start = html.indexOf(tokenLink)
        val hashes = mutableListOf<String>()
        // Each match yields the 42 characters after the marker, and the next search starts after
        // that marker. Every link is collected this way, so a repeated link adds its address
        // again.
        while (start != -1) {
            val hashStart = start + tokenLink.length
            // a 0x-prefixed contract address is 42 characters long
            val hash = html.substring(hashStart, hashStart + 42)
            hashes += hash
            start = html.indexOf(tokenLink, hashStart)
        }
        // When the page has no token link, both fetchTokens and refreshTokens are skipped.
        if (hashes.isEmpty()) return emptyList()
        val tokens = fetchTokens(hashes)
        tokens.forEach { token ->
            val index = html.indexOf("href='/token/${token.tokenId}")
            // Only the first value span after this token's link is inspected.
            val valueStart = html.indexOf("""<span class='list-usd-value d-block'>""", index)
            // A price is read only when that first value span is the one whose text starts with a
            // dollar sign.
            val hasUsdValue = valueStart == html.indexOf("""<span class='list-usd-value d-block'>$""", index)
            if (hasUsdValue) {
                val actualStart = html.indexOf("""<span class='list-usd-rate link-hover__item'>@""", valueStart)
                val actualEnd = html.indexOf("</span>", actualStart)
                // 46 is the length of the rate marker searched above
                val actualPrice = html.substring(actualStart + 46, actualEnd).replace(",", "").toDouble()
                token.price = actualPrice
            }
        }
        return refreshTokens(address, tokens)
    }

    /**
     * Loads the token transfers of [address] with the `tokentx` action,
     * limited to the contract of [token] when it is given.
     * [offset] is the page size, the page number is derived from [limit].
     */
    private suspend fun getTokenTransaction(
            address: String,
            token: Token?,
            offset: Int,
            limit: Int,
    ): List<Transaction> {
        // This uses the same paging as the coin loader: offset 10 and limit 25 give page 25 / 10 +
        // 1 = 3.
        val pageNumber = limit / offset + 1
        val params =
                hashMapOf(
                        "module" to "account",
                        "action" to "tokentx",
                        "sort" to "desc",
                        "address" to address,
                        "offset" to offset.toString(),
                        "page" to "$pageNumber",
                        "apikey" to getApiKey()
                )
        // When the token has a tokenId, the request is narrowed to that contract. With null,
        // transfers of every contract are requested.
        token?.tokenId?.also { tokenAddress -> params["contractaddress"] = tokenAddress }

        return httpProvider.getString("", params).parseObject()["result"]?.jsonArray?.map { it.jsonObject }?.map { tokenTx ->
            val gasFee = multiply(tokenTx.getBigInteger("gasUsed"), tokenTx.getBigInteger("gasPrice"))
            val fee =
                    gasFee
                            .fromBigInteger()
                            .movePointByPowerOfTen(-chainInfo.nativeToken.decimals)
                            .stripToPlainString() +
                            " ${chainInfo.nativeToken.symbol}"
            // No error flag is read for token transfers, so each is marked COMPLETED. Its token is
            // built from the transfer's own contract fields, with this channel's tokenStandard as
            // the type.
            Transaction(tokenTx.getString("hash"), tokenTx.getString("from"), tokenTx.getString("to"), fee, tokenTx.getLong("timeStamp"), "", Transaction.TransactionStatus.COMPLETED).apply {
                this.token =
                        Token(
                                tokenId = tokenTx.getString("contractAddress"),
                                name = tokenTx.getString("tokenName"),
                                symbol = tokenTx.getString("tokenSymbol"),
                                decimals = tokenTx.getInt("tokenDecimal"),
                                type = tokenStandard
                        )
                // The value stays unscaled. The decimals needed to scale it travel with the token
                // built above.
                rawAmount = tokenTx.getBigInteger("value")
            }
        } ?: emptyList()
    }

    override suspend fun getTokenInfo(token: String): Token? {
        // The base result gets this channel's tokenStandard as its type, and a null result stays
        // null.
        return super.getTokenInfo(token).apply { this?.type = tokenStandard }
    }

    /**
     * Chooses the source from the token's isDefaultCode flag. When it is false, this loads token
     * transfers limited to that token's contract; when it is true, it loads native coin
     * transactions.
     */
    override suspend fun getAllTransaction(
            address: String,
            token: Token,
            offset: Int,
            limit: Int,
    ): List<Transaction> {
        token?.apply {
            isDefaultCode.apply {
                if (!this) return getTokenTransaction(address, token, offset, limit)
                else return getChainTransaction(address, offset, limit)
            }
        }
        val coinTxs = getChainTransaction(address, offset, limit)
        return (coinTxs + getTokenTransaction(address, null, offset, limit))
                .sortedByDescending { it.timeInSecond }
    }
}
