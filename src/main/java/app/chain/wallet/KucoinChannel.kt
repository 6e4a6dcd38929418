/*
 * Reads wallet history and token balances for an Ethereum-style chain from an HTTP block explorer,
 * adding to BaseEthChannel the network endpoints, token standard label and native symbol it asks
 * for. getAllTransaction is the entry point for history: a non-default token goes to
 * getTokenTransaction, and otherwise it lists native transfers together with the token transfers
 * nested in them. Both paths turn the count of items already loaded into a page number before
 * calling the explorer. loadTokens puts the result of fetchToken first, followed by every token
 * balance the explorer reports for the address.
 */
package app.chain.wallet

import kotlinx.serialization.json.jsonObject
import midas.math.exp
import midas.base.http.HttpProvider
import midas.base.http.getBigInteger
import midas.base.http.getInt
import midas.base.http.getJsonArrayOrNull
import midas.base.http.getJsonObject
import midas.base.http.getLong
import midas.base.http.getString
import midas.base.http.getDecimal
import midas.base.http.parseObject
import midas.base.model.Token
import midas.base.model.Transaction
import midas.chain.eth.BaseEthChannel

class KucoinChannel(chain: KcsChainConfig) : BaseEthChannel(chain) {
    private val chainName = "ETH"
    private val mainnetConfig = NetworkParam("https://rpc-mainnet.kcc.network", 321)
    private val testnetConfig = NetworkParam("https://rpc-testnet.kcc.network", 322)
    private val tokenStandard2 = "KRC-20"
    private val explorerApi = HttpProvider("https://explorer.kcc.io/api/kcs/")

    /**
     * Builds one Transaction per explorer entry for a single token. Each one gets a new Token from
     * the entry's tokenInfo object and a raw integer amount, and is always marked COMPLETED. A
     * missing data array yields an empty list.
     */
    private suspend fun getTokenTransaction(
        address: String,
        token: Token,
        pageSize: Int,
        total: Int
    ): List<Transaction> {
        // The explorer pages are 1-based
        val page = total / pageSize + 1
        val response = explorerApi.getString("address/tokentrans/$address/${token.tokenId}/$page/$pageSize")
        return response.parseObject()
            .getJsonArrayOrNull("data")
            ?.map { element ->
                val obj = element.jsonObject
                val transaction = Transaction(
                    obj.getString("txid"),
                    obj.getString("from"),
                    obj.getString("to"),
                    "",
                    obj.getLong("time"),
                    "",
                    Transaction.TransactionStatus.COMPLETED
                )
                obj.getJsonObject("tokenInfo").let { info ->
                    transaction.token = Token(
                        "",
                        info.getString("h"),
                        "",
                        info.getString("f"),
                        info.getString("s"),
                        "",
                        info.getString("l"),
                        info.getInt("d"),
                        tokenStandard
                    )
                }
                // Token values are taken as raw integers, not scaled by the token's decimals.
                transaction.rawAmount = obj.getBigInteger("value")
                transaction
            }
            ?: listOf()
    }

    override val tokenStandard get() = tokenStandard2

    override val nativeTokenSymbol get() = chainName

    override suspend fun getAllTransaction(
        address: String,
        token: Token,
        pageSize: Int,
        total: Int
    ): List<Transaction> {
        // Only the default (native) token takes the path below. Any other token is paged through
        // the token-specific endpoint instead.
        if (token != null && !token.isDefaultCode)
            return getTokenTransaction(address, token, pageSize, total)
        // The explorer pages are 1-based
        val page = total / pageSize + 1
        val list = mutableListOf<Transaction>()
        val response = explorerApi.getString("address/normal/$address/$page/$pageSize")
        response.parseObject()
            .getJsonArrayOrNull("data")
            ?.forEach { element ->
                val obj = element.jsonObject
                Transaction(
                    obj.getString("txid"),
                    obj.getString("from"),
                    obj.getString("to"),
                    obj.getString("fee"),
                    obj.getLong("time"),
                    "",
                    if (obj.containsKey("traceErr")) Transaction.TransactionStatus.ERROR else Transaction.TransactionStatus.COMPLETED
                ).apply {
                    this.token = chainInfo.nativeToken
                    // The native value comes as a decimal. It is put through exp with the native
                    // token's decimals and then turned into a BigInteger raw amount, unlike token
                    // transfers, whose values are already raw.
                    this.rawAmount =
                        obj.getDecimal("value").exp(this.token.decimals).toBigInteger()
                }
                    .let {
                        // The parent transaction is added before its nested transfers, so each
                        // transfer follows the transaction it came from in the result.
                        list.add(it)
                        // Token transfers inside the transaction that involve this address
                        obj.getJsonArrayOrNull("tokenTransfer")
                            ?.let { tokenTransfers ->
                                tokenTransfers.map { it.jsonObject }
                                    .filter { transfer ->
                                        transfer.getString("from").equals(address, true)
                                                || transfer.getString("to").equals(address, true)
                                    }
                                    .map { transfer ->
                                        val transaction = Transaction(
                                            it.txHash,
                                            transfer.getString("from"),
                                            transfer.getString("to"),
                                            "",
                                            it.timeInSecond,
                                            "",
                                            Transaction.TransactionStatus.COMPLETED
                                        )
                                        transfer.getJsonObject("tokenInfo")
                                            .let { info ->
                                                transaction.token = Token(
                                                    "",
                                                    info.getString("h"),
                                                    "",
                                                    info.getString("f"),
                                                    info.getString("s"),
                                                    "",
                                                    info.getString("l"),
                                                    info.getInt("d"),
                                                    tokenStandard
                                                )
                                            }
                                        transaction.rawAmount = transfer.getBigInteger("value")
                                        transaction
                                    }
                                    .let { values -> list.addAll(values) }
                            }
                    }
            }
        // A page with no data array returns an empty list, so a page past the end gives no
        // results.
        return list
    }

    override suspend fun loadTokens(address: String): List<Token> {
        val response = explorerApi.getString("address/tokenbalance/$address")
        // Each balance entry becomes a Token whose third field is the native token's symbol, with
        // its balance set from the entry.
        val tokens = response.parseObject()
            .getJsonArrayOrNull("data")
            ?.map { element ->
                val obj = element.jsonObject
                obj.getJsonObject("tokenInfo").let { info ->
                    Token(
                        "",
                        info.getString("h"),
                        chainInfo.nativeToken.symbol,
                        info.getString("f"),
                        info.getString("s"),
                        "",
                        info.getString("l"),
                        info.getInt("d"),
                        tokenStandard
                    ).apply {
                        this.balance = obj.getBigInteger("balance")
                    }
                }
            }
            ?: emptyList()
        // The entry from fetchToken always comes first. With no data array, the result holds only
        // that entry.
        return listOf(fetchToken(address)) + tokens
    }

    /**
     * Mainnet and testnet parameters are fixed values built once per instance.
     */
    override val mainNetParam get() = mainnetConfig

    override val testNetParam get() = testnetConfig
}
