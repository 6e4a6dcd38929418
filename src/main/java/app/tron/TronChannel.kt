/*
 * Reads Tron account data over two HTTP APIs: node endpoints under getBaseUrl for account state,
 * resources and rewards, and a block-explorer API for transfer history, token balances and
 * witnesses. fetchAccount decodes the account JSON into AccountDetail and then adds the reward
 * from a second call, plus frozen and vote entries read again from the same response. Transfer
 * history goes through one private helper that turns the two endpoint formats into Transaction
 * objects. The explorer client is built on first use and reused after that.
 */
package app.tron

import app.chain2.ChainConfig
import io.ktor.client.call.ReceivePipelineException
import java.util.Locale
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import midas.base.http.HttpProvider
import midas.base.http.getBigInteger
import midas.base.http.getBoolean
import midas.base.http.getDecimal
import midas.base.http.getFirstNonBlankString
import midas.base.http.getInt
import midas.base.http.getLong
import midas.base.http.getString
import midas.base.http.parseObject
import midas.base.model.Token
import midas.base.model.Transaction
import midas.chain.tron.model.AccountDetail
import midas.chain.tron.model.AccountResourceDetail
import midas.chain.tron.model.FrozenAsset
import midas.chain.tron.model.TronSuperNode
import midas.chain.tron.model.Vote
import midas.math.add
import midas.math.getZero
import midas.math.longToBigInteger
import midas.math.movePointByPowerOfTen

class TronChannel(chain: app.tron.ChainConfig) : BaseTronChannel(chain) {
  private val addressPrefix = 65

  /**
   * The explorer client is not built until getTronscanProvider is first called, and that one
   * instance serves every later explorer request.
   */
  private val providerLazy: Lazy<HttpProvider> = lazy { HttpProvider("https://apilist.tronscan.io/api/") }
  private fun getTronscanProvider() = providerLazy.value


  /**
   * The test-net check happens on every call, so each request picks up the current setting.
   */
  override fun getBaseUrl(): String {
    return if (ChainConfig.isTestNet()) "https://api.shasta.trongrid.io/" else "https://api.trongrid.io/"
  }

  override val addressIndex: Int get() {
    return addressPrefix
  }

  /**
   * The account JSON is decoded twice: once into AccountDetail, and once as a raw tree for the
   * frozen and vote fields. Those fields are set separately rather than taken from the first
   * decode.
   */
  override suspend fun fetchAccount(address: String): AccountDetail {
    try {
      val formElement = getProvider().simplePost("wallet/getaccount", mapOf("address" to address))
      val accountDetail = getJson().decodeFromString(AccountDetail.serializer(), formElement)
      accountDetail.setChainCode("TRX")
      accountDetail.setAllowance(getReward(address))
      val root = formElement.parseObject()
      // Only the first entry of the "frozen" array is used, and it counts as bandwidth. If the
      // array is missing or empty, null is set.
      val freeze = root["frozen"]?.jsonArray?.firstOrNull()?.let {
        getJson().decodeFromJsonElement(FrozenAsset.serializer(), it)
      }
      freeze?.type = FrozenAsset.FrozenType.BANDWIDTH
      accountDetail.setFrozenForBandwidth(freeze)

      val energy = root["account_resource"]?.jsonObject
          ?.get("frozen_balance_for_energy")?.let {
            getJson().decodeFromJsonElement(FrozenAsset.serializer(), it)
          }
      // The decoded asset is tagged as energy here. The bandwidth asset above is tagged the same
      // way, so the two stay apart in AccountDetail.
      energy?.type = FrozenAsset.FrozenType.ENERGY
      accountDetail.setFrozenForEnergy(energy)

      val vote = root["votes"]?.jsonArray?.firstOrNull()?.let {
        getJson().decodeFromJsonElement(Vote.serializer(), it)
      }
      accountDetail.setVote(vote)

      return accountDetail
    } catch (e: ReceivePipelineException) {
      // Rethrow the underlying failure instead of the pipeline wrapper
      val cause = e.cause
      if (cause is Exception) throw cause
      throw e
    }
  }

  /**
   * Any failure, whether network or parsing, gives a reward of 0, so fetchAccount and loadTokens
   * still succeed without it.
   */
  private suspend fun getReward(address: String): Long {
    return try {
      val text = getProvider().simpleGet("wallet/getReward", mapOf("address" to address))
      return text.parseObject().getLong("reward")
    } catch (ignored: Exception) {
      0L
    }
  }

  override suspend fun fetchAccountResource(address: String): AccountResourceDetail {
    try {
      val formElement = getProvider().simplePost("wallet/getaccountresource", mapOf("address" to address))
      val root = formElement.parseObject()

      // The six values are passed by position, so they must stay in the order the
      // AccountResourceDetail constructor expects.
      return AccountResourceDetail(
          root.getLong("freeNetLimit"),
          root.getLong("freeNetUsed"),
          root.getLong("NetLimit"),
          root.getLong("NetUsed"),
          root.getLong("EnergyLimit"),
          root.getLong("EnergyUsed"))
    } catch (e: ReceivePipelineException) {
      // Rethrow the underlying failure instead of the pipeline wrapper
      val cause = e.cause
      if (cause is Exception) throw cause
      throw e
    }
  }

  /**
   * Without a token, both the native transfer list and the TRC20 transfer list are fetched, each
   * with the same limit and start. The merged result is sorted newest first, so it can hold up to
   * twice limit entries.
   */
  override suspend fun getAllTransaction(address: String, token: Token,
    limit: Int, start: Int): List<Transaction> {
    if (token == null) {
      val transactions1 = getTransactionsByToken(address, null, "transfer", limit, start)
      val transactions2 = getTransactionsByToken(address, null, "token_trc20/transfers", limit, start)
      return (transactions1 + transactions2).sortedByDescending {
        it.timeInSecond
      }
    } else {
      // A token whose id is exactly 34 characters is queried on the TRC20 transfers path. Any
      // other id uses the plain transfer path.
      val path = if (token.tokenId.length == 34) "token_trc20/transfers" else "transfer"
      return getTransactionsByToken(address, token, path, limit, start)
    }
  }

  private suspend fun getTransactionsByToken(address: String, token: Token?,
    path: String, limit: Int, start: Int): List<Transaction> {
    val params = LinkedHashMap<String, String>()
    params["limit"] = limit.toString()
    params["start"] = start.toString()
    // The plain transfer path filters by "address" and the TRC20 path by "relatedAddress".
    if (path == "transfer") {
      params["address"] = address
    } else {
      params["relatedAddress"] = address
    }
    if (token != null) {
      params["tokens"] = token.tokenId
    }
    val body = getTronscanProvider().getString(path, params)
    val root = body.parseObject()
    // The two endpoints wrap their lists under different keys. If neither key is present, the
    // result is an empty list.
    val data = root["data"] ?: root["token_transfers"]
    return data?.jsonArray?.map {
      it.jsonObject
    }?.map {
      // "revert" wins over "confirmed"; an entry that is neither counts as pending.
      val status = if (it.getBoolean("revert")) {
        Transaction.TransactionStatus.ERROR
      } else if (it.getBoolean("confirmed")) {
        Transaction.TransactionStatus.COMPLETED
      } else {
        Transaction.TransactionStatus.PENDING
      }
      val transaction = Transaction(
          it.getFirstNonBlankString(arrayOf("transactionHash", "transaction_id")),
          it.getFirstNonBlankString(arrayOf("transferFromAddress", "from_address")),
          it.getFirstNonBlankString(arrayOf("transferToAddress", "to_address")),
          "",
          it.getLong("timestamp", it.getLong("block_ts")) / 1000,
          "",
          status)
      // The transfer endpoint supplies "amount" and the TRC20 endpoint "quant"; whichever is
      // present becomes rawAmount.
      transaction.rawAmount = it.getBigInteger("amount", it.getBigInteger("quant"))

      val tokenInfo = it["tokenInfo"]?.jsonObject
      val token2: Token? = if (tokenInfo != null) {
        val tokenId = tokenInfo.getString("tokenId")
        val name = tokenInfo.getString("tokenName")
        val symbol = tokenInfo.getString("tokenAbbr")
        val decimal = tokenInfo.getInt("tokenDecimal")
        val type = tokenInfo.getString("tokenType")
        val image = tokenInfo.getString("tokenLogo")
        var token2 = Token(tokenId = tokenId, name = name,
            symbol = symbol, decimals = decimal,
            type = type, logo = image)
        // The native coin arrives as symbol "trx" with id "_". It is given an empty id and an
        // upper-case symbol and name.
        if (token2.symbol == "trx" && token2.tokenId == "_") {
          token2.tokenId = ""
          token2.symbol = token2.symbol.uppercase(Locale.getDefault())
          token2.name = token2.name.uppercase(Locale.getDefault())
        }
        token2
      } else {
        null
      }
      // Token info on the entry itself comes first, then the token that was asked for, then an
      // empty Token.
      transaction.token = token2 ?: token ?: Token()
      transaction
    } ?: emptyList()
  }

  override suspend fun loadTokens(address: String): List<Token> {
    // The address goes into the path string as it is, not through the params map.
    val text = getTronscanProvider().getString("account/wallet?address=$address")
    var data = text.parseObject()["data"] ?: return listOf()

    return data.jsonArray?.map { e ->
      val root = e as JsonObject
      var token = Token(tokenId = root.getString("token_id"),
          name = root.getString("token_name"), symbol = root.getString("token_abbr"),
          decimals = root.getInt("token_decimal"), type = root.getString("token_type"),
          logo = root.getString("token_url"))
      // The explorer's native-coin entry (symbol "trx", id "0") is swapped for the chain's own
      // native token object.
      if (token.symbol == "trx" && token.tokenId == "0") {
        token = chainInfo.nativeToken
      }
      // The decimal balance is shifted by the token's decimals and then cut to an integer.
      val balance = root.getDecimal("balance").movePointByPowerOfTen(token.decimals).toBigInteger()
      token.balance = balance
      // For the default-code token, the frozen amount and the reward are added to the balance.
      // This makes one more reward request for each such token.
      if (token.isDefaultCode) {
        val frozen = root.getDecimal("frozen").movePointByPowerOfTen(token.decimals).toBigInteger()
        val freeAllowance = getReward(address)
        token.balance = balance.add(frozen.add(freeAllowance.longToBigInteger()))
      }
      token
    }?.filter {
      it.balance > getZero()
    } ?: listOf()
  }

  suspend fun getWitnesses(): List<TronSuperNode> {
    val content = getTronscanProvider().simpleGet("vote/witness")
    // A response without "data" throws here.
    val dataElement = content.parseObject()["data"]!!
    val witnesses = getJson().decodeFromJsonElement<List<TronSuperNode>>(dataElement)
    // Only witnesses whose witnessType is 1 are returned.
    return witnesses.filter { it.witnessType == 1 }
  }
}
