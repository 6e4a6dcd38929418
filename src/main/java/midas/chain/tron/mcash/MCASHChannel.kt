/*
 * Pulls MCASH account and chain data from a block explorer REST API and turns it into wallet
 * tokens, transaction lists, inventories, reward data and a ranked super node list. A single
 * lazily built HttpProvider serves every request; each method parses the JSON reply, then decodes
 * the parts it needs into models. loadTokens and the two transaction readers all turn the reply's
 * token_map into Token objects, and the transaction readers use those tokens to tag each
 * transaction. getAllTransaction picks between the plain transaction listing and the token
 * transfer listing. getWitnesses drops resigned nodes and sorts the rest with three comparators
 * that wrap one another.
 */
package midas.chain.tron.mcash

import app.chain2.ChainConfig
import app.tron.BaseTronChannel
import io.ktor.client.call.ReceivePipelineException
import java.math.BigInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import midas.base.http.HttpProvider
import midas.base.http.getBoolean
import midas.base.http.getJsonArrayOrNull
import midas.base.http.getJsonObjectOrNull
import midas.base.http.getLong
import midas.base.http.getString
import midas.base.http.getBigInteger
import midas.base.http.parseObject
import midas.base.http.withJsonDefaults
import midas.base.model.Token
import midas.base.model.Transaction
import chain.tron.mcash.MCashChainConfig
import midas.chain.tron.model.Inventory
import midas.chain.tron.model.McashSuperNode
import midas.chain.tron.model.Reward
import midas.chain.tron.model.RewardStats
import midas.math.add
import midas.math.getZero

class MCASHChannel(chain: MCashChainConfig) : BaseTronChannel(chain) {

    /**
     * Returns a BIP-44 style derivation path string, not a network label.
     */
    override val networkName get() = "m/44'/60'/0'/0/0"

    override val addressIndex get() = 50

    /**
     * Decided on every call, so a change in ChainConfig.isTestNet() takes effect without
     * rebuilding the channel.
     */
    override fun getBaseUrl(): String {
        return if (ChainConfig.isTestNet()) "https://testnet.mcash.network/" else "https://mainnet.mcash.network/"
    }

    /**
     * The explorer API is separate from the node base URL, and every endpoint path below is
     * resolved against it.
     */
    private val httpProvider: HttpProvider by lazy { HttpProvider("https://api.mcashscan.io/api/") }

    /**
     * Balances from token_balances and assets_balances share one map, so if a contract address and
     * an asset id are equal, the assets_balances value wins because it is written second.
     */
    override suspend fun loadTokens(address: String): List<Token> {
        val response = httpProvider.getString("accounts/$address")
        val json = response.parseObject()
        val tokenBalancesMap = HashMap<String?, BigInteger?>()

        json.getJsonArrayOrNull("token_balances")?.forEach {
            val item = it.jsonObject
            tokenBalancesMap[item.getString("contract_address")] = item.getBigInteger("balance")
        }
        json.getJsonArrayOrNull("assets_balances")?.forEach {
            val item = it.jsonObject
            tokenBalancesMap[item.getString("asset_id")] = item.getBigInteger("balance")
        }

        // Tokens listed in token_map but not in either balance array get a zero balance, not null.
        val tokenMap = json["token_map"]?.jsonObject
        val tokens = mutableListOf<Token>()
        tokenMap?.entries?.forEach {
            val token = getJson().decodeFromJsonElement(Token.serializer(), it.value)
            // The "0" key stands for the chain's own coin and keeps the decoded address
            if (it.key != "0") token.tokenId = it.key

            var balance = tokenBalancesMap[token.tokenId]
            if (balance == null) balance = getZero()
            token.balance = balance

            token.logo = it.value.jsonObject.getString("logo_url")
            token.isNft = it.value.jsonObject.getBoolean("nft")
            tokens.add(token)
        }
        // The coin balance sums the liquid balance, both frozen amounts, the allowance and the
        // stake, with any missing part counted as zero; for example 100 + 20 + 30 + 0 + 0 gives
        // 150.
        val mainToken = token.copy()
        val frozenBandwidth = json["frozen_for_bandwidth"]?.jsonObject?.getBigInteger("frozen_balance") ?: getZero()
        val frozenEnergy = json["frozen_for_energy"]?.jsonObject?.getBigInteger("frozen_balance") ?: getZero()
        val reward: java.math.BigInteger? = json.getBigInteger("allowance")
        val stake = json.getJsonObjectOrNull("stake")?.getBigInteger("stake_amount") ?: getZero()
        val withBandwidth = json.getBigInteger("balance").add(frozenBandwidth)
        val withEnergy = withBandwidth.add(frozenEnergy)
        val withReward = withEnergy.add(reward ?: getZero())
        val total = withReward.add(stake)
        mainToken.balance = total
        // The coin always comes first, followed by the token_map entries in the order the JSON
        // object gives them.
        return listOf(mainToken) + tokens
    }

    override suspend fun getAllTransaction(address: String, token: Token, limit: Int, start: Int): List<Transaction> {
        // Tokens with a 34-character id are queried through the token transfer endpoint
        val result = when {
            token == null -> null
            token.tokenId.length != 34 -> getChainTransaction(address, token, limit, start)
            else -> getTokenTransaction(address, token, limit, start)
        }
        // A null result falls back to the unfiltered chain listing.
        return result ?: getChainTransaction(address, null, limit, start)
    }

    /**
     * Paging is passed through as limit and start. The asset_id filter is added only when a token
     * is given.
     */
    private suspend fun getChainTransaction(address: String, token: Token?, limit: Int, start: Int): List<Transaction> {
        val params = hashMapOf(
            "address" to address,
            "limit" to limit.toString(),
            "start" to start.toString()
        )
        if (token != null) params["asset_id"] = token.tokenId

        val response = httpProvider.getString("transactions", params)
        val json = response.parseObject()

        // Here token_map gives only names and logos for tagging transactions; no balances are
        // attached.
        val tokenMap = json["token_map"]?.jsonObject
        val tokens = mutableListOf<Token>()
        tokenMap?.entries?.forEach {
            val token = getJson().decodeFromJsonElement(Token.serializer(), it.value)
            if (it.key != "0") token.tokenId = it.key
            token.logo = it.value.jsonObject.getString("logo_url")
            tokens.add(token)
        }

        // A reply without items yields an empty list, even if token_map was present.
        val items = json.getJsonArrayOrNull("items")?.map { it.jsonObject } ?: return emptyList()

        val txList = mutableListOf<Transaction>()
        for (item in items) {
            // Every item must carry contract_data; the non-null assertion throws for one that does
            // not.
            val contractData = item["contract_data"]!!.jsonObject
            val contractResult = item.getString("contract_result")
            // "OK" maps to COMPLETED and "REVERT" to ERROR. Any other value, including a missing
            // one, stays PENDING.
            var txStatus = Transaction.TransactionStatus.PENDING
            if (contractResult == "OK") {
                txStatus = Transaction.TransactionStatus.COMPLETED
            } else if (contractResult == "REVERT") {
                txStatus = Transaction.TransactionStatus.ERROR
            }

            // Integer division turns the millisecond timestamp into seconds and drops the
            // remainder, so 12,345 becomes 12.
            val transaction = Transaction(
                item.getString("hash"),
                item.getString("owner_address"),
                item.getString("to_address"),
                "",
                item.getLong("timestamp") / 1000,
                contractData.getString("memo"),
                txStatus
            )

            transaction.rawAmount = item.getBigInteger("amount")
            var assetId = item.getString("asset_id")
            // A contract_address inside contract_data takes precedence over the item's asset_id
            // when it is present and not JSON null.
            assetId = contractData["contract_address"]?.jsonPrimitive?.contentOrNull ?: assetId

            // When no token matches, the last token_map entry is used, and this throws if
            // token_map was empty or missing.
            var token = tokens.firstOrNull { it.tokenId == assetId }
            if (token == null) token = tokens.last()
            transaction.token = token
            txList.add(transaction)
        }

        return txList
    }

    /**
     * This listing has no status or memo, so every transfer is marked COMPLETED and given an empty
     * memo.
     */
    private suspend fun getTokenTransaction(address: String, token: Token, limit: Int, start: Int): List<Transaction> {
        val params = hashMapOf(
            "address" to address,
            "limit" to limit.toString(),
            "start" to start.toString(),
            "contract_address" to token.tokenId
        )
        val response = httpProvider.getString("token_transfers", params)
        val json = response.parseObject()

        val tokenMap = json["token_map"]?.jsonObject
        val tokens = mutableListOf<Token>()
        tokenMap?.entries?.forEach {
            val token = getJson().decodeFromJsonElement(Token.serializer(), it.value)
            if (it.key != "0") token.tokenId = it.key
            token.logo = it.value.jsonObject.getString("logo_url")
            tokens.add(token)
        }

        val items = json.getJsonArrayOrNull("items")?.map { it.jsonObject } ?: return emptyList()
        val txList = mutableListOf<Transaction>()
        for (item in items) {
            val transaction = Transaction(
                item.getString("transaction_hash"),
                item.getString("from_address"),
                item.getString("to_address"),
                "",
                item.getLong("timestamp") / 1000,
                "",
                Transaction.TransactionStatus.COMPLETED
            )

            transaction.rawAmount = item.getBigInteger("amount")
            // The token is looked up by the queried contract address; otherwise the last token_map
            // entry is used, which throws if token_map is empty.
            var token = tokens.firstOrNull { it.tokenId == params["contract_address"] }
            if (token == null) token = tokens.last()
            transaction.token = token
            txList.add(transaction)
        }

        return txList
    }

    /**
     * Limit and start are sent as strings. A reply without items yields an empty list; otherwise
     * each item is decoded with the lenient defaults from withJsonDefaults.
     */
    suspend fun getInventories(ownerAddress: String, contractAddress: String, limit: Int, start: Int): List<Inventory> {
        try {
            val params = mapOf(
                "owner_address" to ownerAddress,
                "contract_address" to contractAddress,
                "limit" to "$limit",
                "start" to "$start"
            )
            val response = httpProvider.getString("inventories", params)
            val itemsJson = response.parseObject()["items"] ?: return emptyList()
            return Json.withJsonDefaults().decodeFromJsonElement<List<Inventory>>(itemsJson)
        } catch (e: ReceivePipelineException) {
            // Surface the underlying failure instead of the ktor wrapper
            val cause = e.cause
            if (cause is Exception) throw cause
            throw e
        } catch (e: Exception) {
            throw e
        }
    }

    /**
     * Unlike the list readers, this decodes the whole reply body as one RewardStats object.
     */
    suspend fun getRewardStats(address: String): RewardStats {
        try {
            val response = httpProvider.getString("stats/rewards/$address")
            return Json.withJsonDefaults().decodeFromString(RewardStats.serializer(), response)
        } catch (e: ReceivePipelineException) {
            // Only an Exception cause is unwrapped; a cause that is some other Throwable, or no
            // cause at all, rethrows the wrapper itself.
            val cause = e.cause
            if (cause is Exception) throw cause
            throw e
        } catch (e: Exception) {
            throw e
        }
    }

    suspend fun getRewards(address: String): List<Reward> {
        try {
            // Always fetches the first page of at most six rewards. The address is placed directly
            // into the query string rather than passed as a parameter map.
            val response = httpProvider.getString("rewards?limit=6&start=0&address=$address")
            val itemsJson = response.parseObject()["items"] ?: return emptyList()
            return Json.withJsonDefaults().decodeFromJsonElement<List<Reward>>(itemsJson)
        } catch (e: ReceivePipelineException) {
            val cause = e.cause
            if (cause is Exception) throw cause
            throw e
        } catch (e: Exception) {
            throw e
        }
    }

    suspend fun getWitnesses(): List<McashSuperNode> {
        val response = httpProvider.getString("witnesses")
        val root = response.parseObject()
        // A reply without items yields an empty list.
        val itemsJson = root["items"] ?: return emptyList()
        val list =
            Json.withJsonDefaults().decodeFromJsonElement<List<McashSuperNode>>(itemsJson).filter { it.status != "RESIGNED" }

        // The innermost comparator decides first: more votes come first. Ties go to SUPERNODE
        // status, then to name in ascending order.
        return list.sortedWith(
            NodeTieBreakComparator(SuperNodeFirstComparator(NodeRankComparator()))
        )
    }

    private class NodeTieBreakComparator(val base: Comparator<McashSuperNode>) :
        Comparator<McashSuperNode> {
        override fun compare(
            o: McashSuperNode,
            o2: McashSuperNode
        ): Int {
            val compare = base.compare(o, o2)
            // Names are compared only when both inner comparisons return 0.
            return if (compare == 0) compareValues(o.name, o2.name) else compare
        }
    }

    private class NodeRankComparator : Comparator<McashSuperNode> {
        override fun compare(
            o: McashSuperNode,
            o2: McashSuperNode
        ): Int {
            // The arguments are swapped so that a higher vote count sorts earlier.
            return compareValues(o2.votes, o.votes)
        }
    }

    private class SuperNodeFirstComparator(val base: Comparator<McashSuperNode>) :
        Comparator<McashSuperNode> {
        override fun compare(
            o: McashSuperNode,
            o2: McashSuperNode
        ): Int {
            val compare = base.compare(o, o2)
            return if (compare == 0) {
                // Booleans order false before true, so swapping the operands puts SUPERNODE first.
                // For example, with equal votes, o as a candidate and o2 as a SUPERNODE give
                // compareValues(true, false) = 1, which places o after o2.
                compareValues(
                    o2.status == "SUPERNODE",
                    o.status == "SUPERNODE"
                )
            } else compare
        }
    }
}
