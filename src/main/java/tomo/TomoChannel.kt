/*
 * Fetches an address's transaction history and token balances from HTTP explorer and wallet APIs
 * and maps the JSON into Transaction and Token models. getAllTransaction chooses between
 * native-coin history and one token's transfers, or merges native, TRC20 and TRC21 history into
 * one list sorted newest first. Both history helpers turn an offset into a 1-based page number for
 * the scan API. loadTokens puts the chain balance first and then adds the wallet API's token
 * entries.
 */
package tomo

import java.util.Locale
import midas.base.http.jsonArrayOrNull
import midas.base.http.jsonObjectOrNull
import kotlinx.serialization.json.JsonObject
import midas.base.http.HttpProvider
import midas.base.http.getBigInteger
import midas.base.http.getBoolean
import midas.base.http.getInt
import midas.base.http.getString
import midas.base.http.parseArray
import midas.base.http.parseObject
import midas.base.model.Token
import midas.base.model.Transaction
import midas.chain.eth.BaseEthChannel

class TomoChannel(chain:TomoChainConfig):BaseEthChannel(chain) {
    private val mainnetConfig = BaseEthChannel.NetworkParam("https://rpc.tomochain.com",88L)
    private val testnetConfig = BaseEthChannel.NetworkParam("https://testnet.tomochain.com", 89L)

    /**
     * The wallet API supplies token balances and the scan API supplies transaction history.
     */
    private val walletProvider = HttpProvider("https://wallet.tomochain.com/api/")
    private val scanProvider = HttpProvider("https://scan.tomochain.com/api/")


    private suspend fun getChainTransaction(address:String, pageSize:Int, offset:Int): List<Transaction> {
        // the API counts pages from 1
        val page = offset/pageSize +1
        // Integer division rounds down, so offset 40 with pageSize 20 gives page 3, offset 25
        // gives page 2, and a pageSize of 0 throws ArithmeticException.
        val params = hashMapOf("limit" to pageSize.toString(), "page" to "$page")
        val transactionResult = scanProvider.getString("txs/listByAccount/$address", params)
        // A missing or non-array items field yields an empty list, while a non-object element
        // fails on the !! below.
        val transactionData = transactionResult.parseObject()["items"]?.jsonArrayOrNull() ?: return kotlin.collections.emptyList()
        return transactionData.map { it.jsonObjectOrNull()!! }.filter {
            // Items with no to_model object, or whose target is a contract, are dropped.
            val to = it["to_model"]?.jsonObjectOrNull()
            to != null && !to.getBoolean("isContract")
        }.map {
            // The timestamp string is parsed and converted to Unix seconds, and the boolean status
            // selects COMPLETED or ERROR.
            Transaction(it.getString("hash"), it.getString("from"), it.getString("to"),
                    "", com.soywiz.klock.DateTime.parse(it.getString("timestamp")).utc.unixMillisLong / 1000, "",
                    if (it.getBoolean("status")) Transaction.TransactionStatus.COMPLETED else Transaction.TransactionStatus.ERROR).apply {
                token = chainInfo.nativeToken
                rawAmount = it.getBigInteger("value")
            }
        }
    }

    private suspend fun getTokenTransaction(address:String, token:Token, pageSize:Int, offset:Int): List<Transaction> {
        val page = offset/pageSize+1
        val params = hashMapOf("holder" to address, "limit" to pageSize.toString(), "page" to "$page")
        // The token filter is sent only when displayCode is non-empty.
        if (token.displayCode.isNotEmpty()) params["token"] = token.displayCode
        // An empty tokenId returns an empty list without any request.
        val tokenAddress = token.tokenId.takeIf { it.isNotEmpty() } ?: return kotlin.collections.emptyList()
        val transactionResult = scanProvider.getString("token-txs/" + tokenAddress.lowercase(Locale.getDefault()), params)
        val transactionData = transactionResult.parseObject()["items"]?.jsonArrayOrNull() ?: return kotlin.collections.emptyList()
        return transactionData.map { it.jsonObjectOrNull()!! }.map {
            Transaction(it.getString("transactionHash"), it.getString("from"), it.getString("to"),
                    "", com.soywiz.klock.DateTime.parse(it.getString("timestamp")).utc.unixMillisLong / 1000, "",
                    Transaction.TransactionStatus.COMPLETED).apply {
                rawAmount = it.getBigInteger("value")
                // The token is rebuilt from each item, with symbol used as both name and symbol,
                // so it can differ from the requested token.
                this.token = Token(tokenId = it.getString("address"), name = it.getString("symbol"), symbol = it.getString("symbol"), decimals = it.getInt("decimals"))
            }
        }
    }

    override suspend fun getAllTransaction(address: String, token: Token, pageSize:Int, offset:Int): List<Transaction> {
        val entryTransactions = when {
            token == null -> null
            // A non-default token gets its own transfers, and the default code gets native
            // history.
            !token.isDefaultCode -> getTokenTransaction(address, token, pageSize, offset)
            else -> getChainTransaction(address, pageSize, offset)
        }
        // The merged path fetches the same page from three sources, so it can return up to three
        // times pageSize entries.
        return entryTransactions?:run {
            val chainTransactions = getChainTransaction(address, pageSize, offset)
            val e20 = Token(type = "TRC20")
            val withTrc20 = chainTransactions + getTokenTransaction(address, e20, pageSize, offset)
            val e21 = Token(type = "TRC21")
            (withTrc20 + getTokenTransaction(address, e21, pageSize, offset)).sortedWith(TransactionComparator())
        }
    }

    override suspend fun loadTokens(address: String): List<Token> {
        // Maps one wallet API entry to a Token and carries its balance.
        fun JsonObject.fetchToken(): Token {
            val tokenAddress = getString("tokenAddress")
            val name = getString("name")
            val symbol = getString("symbol")
            val decimal = getInt("decimals")
            val type = getString("type")
            val icon = getString("icon")
            return Token(tokenId = tokenAddress, name = name, symbol = symbol, logo = icon,
                    decimals = decimal, type = type).apply { balance = getBigInteger("balance") }
        }

        // The native balance always comes first in the result.
        val tokenList = arrayListOf(getChainBalance(address))
        val balanceResult = walletProvider.getString("tokens?network=tomochain&holder=$address")
        // entries for this contract address are left out of the list
        val balanceData = balanceResult.parseArray().map { it as JsonObject }.filterNot {
            it.getString("tokenAddress").equals("0x3d05de67538b3dafc757f970424eabce6b061bc2", true)
        }
        balanceData.forEach { tokenList.add(it.fetchToken()) }
        return tokenList
    }

    override val mainNetParam get() = mainnetConfig

    override val testNetParam get() = testnetConfig

    // newest transactions first
    class TransactionComparator<T> : Comparator<T> {
        /**
         * Swapping the arguments sorts in descending time order; ties compare as 0, and the stable
         * sortedWith keeps native, TRC20 and TRC21 entries in that order.
         */
        override fun compare(o1: T, o2: T) = compareValues((o2 as Transaction).timeInSecond, (o1 as Transaction).timeInSecond)
    }
}
