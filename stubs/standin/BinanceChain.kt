// Stand-in for the Binance Chain (BNB Beacon Chain) services BNBChannel calls: the DEX API
// (dex.binance.org, testnet-dex.binance.org: /api/v1/account, /api/v1/broadcast) and the explorer
// API (explorer.binance.org/api/v1: txs of an address, asset info). Accounts hold balances per
// asset in 1e-8 units, an account number and a sequence. A broadcast transaction is the MsgSend
// as the wallet-core stand-in signs it (the request JSON, then a secp256k1 signature over its
// SHA-256): the signature must recover to the key of the input's address, account number, sequence
// and chain id must match, and the balance must pay the amount and the fee; then it is applied.
// BinanceDex.kt, the DEX on the same hosts, hands it what the DEX itself does not answer.
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import standin.StandInServer.Answer
import standin.StandInServer.Call
import standin.StandInServer.Companion.json
import standin.StandInServer.Companion.notFound
import wallet.core.jni.ChainKeys
import wallet.core.jni.Hash
import java.math.BigDecimal
import java.time.Instant

class BinanceChain : StandInServer.Handler {
    override val hosts = setOf("dex.binance.org", "testnet-dex.binance.org", "explorer.binance.org")

    class Account(val number: Long, var sequence: Long = 0) {
        val balances = HashMap<String, Long>()
    }

    class Transfer(val hash: String, val from: String, val to: String, val asset: String, val amount: Long, val memo: String, val time: Long)

    val accounts = HashMap<String, Account>()
    val transfers = ArrayList<Transfer>()
    val broadcasts = ArrayList<String>()
    /** The fee of a send, in 1e-8 BNB: the 0.000075 BNB BNBChannel.getFee plans. */
    var fee = 7_500L

    fun account(address: String) = accounts.getOrPut(address) { Account(accounts.size + 1L) }

    /** A transfer from an outside account to [to], as if already in a block. */
    fun pay(from: String, to: String, amount: Long, time: Long) {
        account(from).sequence++
        account(to).balances.merge("BNB", amount, Long::plus)
        transfers.add(Transfer(ChainKeys.hex(Hash.sha256("$from$to$amount$time".toByteArray())).uppercase(), from, to, "BNB", amount, "", time))
    }

    override fun answer(call: Call): Answer {
        val path = call.path.split('/').filter { it.isNotEmpty() }
        return when {
            call.method == "POST" && call.path == "/api/v1/broadcast" -> broadcast(call.body.trim())
            path.size == 4 && path[2] == "account" -> accounts[path[3]]?.let { a ->
                json(200, JsonObject().apply {
                    addProperty("account_number", a.number)
                    addProperty("address", path[3])
                    add("balances", JsonArray().apply {
                        a.balances.forEach { (asset, amount) ->
                            add(JsonObject().apply {
                                addProperty("free", units(amount)); addProperty("frozen", "0.00000000")
                                addProperty("locked", "0.00000000"); addProperty("symbol", asset)
                            })
                        }
                    })
                    add("public_key", JsonArray())
                    addProperty("sequence", a.sequence)
                })
            } ?: json(404, JsonObject().apply { addProperty("code", 404); addProperty("message", "account not found") })
            call.path == "/api/v1/txs" -> txs(call.params)
            call.path == "/api/v1/asset" -> json(200, JsonObject().apply {
                val asset = call.params["asset"].orEmpty()
                addProperty("id", if (asset == "BNB") 1 else 0)
                addProperty("asset", asset); addProperty("name", "Binance Chain Native Token"); addProperty("mappedAsset", asset)
                addProperty("assetImg", ""); addProperty("decimals", 8); addProperty("type", 1)
                addProperty("price", 0); addProperty("changeRange", 0)
            })
            else -> notFound(call)
        }
    }

    private fun units(amount: Long) = BigDecimal.valueOf(amount, 8).toPlainString()

    private fun broadcast(body: String): Answer {
        broadcasts.add(body)
        val (raw, tx, key) = SignedEnvelope.open(body)
        val msg = tx.getAsJsonArray("msgs")[0].asJsonObject
        val input = msg.getAsJsonArray("inputs")[0].asJsonObject
        val output = msg.getAsJsonArray("outputs")[0].asJsonObject
        val coin = input.getAsJsonArray("coins")[0].asJsonObject
        val from = input.get("address").asString
        val asset = coin.get("denom").asString
        val amount = coin.get("amount").asLong
        val a = accounts[from]
        val error = when {
            a == null || key == null || ChainKeys.bech32("bnb", ChainKeys.hash160(key)) != from -> "signature verification failed"
            tx.get("account_number").asString != a.number.toString() || tx.get("sequence").asString != a.sequence.toString() ->
                "Invalid sequence. Got ${tx.get("sequence").asString}, expected ${a.sequence}"
            tx.get("chain_id").asString != "Binance-Chain-Tigris" -> "invalid chain-id"
            (a.balances[asset] ?: 0) < amount + (if (asset == "BNB") fee else 0) || (a.balances["BNB"] ?: 0) < fee -> "insufficient fund"
            else -> null
        }
        if (error != null) return json(400, JsonObject().apply { addProperty("code", 400); addProperty("message", error) })
        a!!.balances.merge(asset, -amount, Long::plus)
        a.balances.merge("BNB", -fee, Long::plus)
        a.sequence++
        val to = output.get("address").asString
        account(to).balances.merge(asset, amount, Long::plus)
        val hash = ChainKeys.hex(Hash.sha256(raw)).uppercase()
        transfers.add(Transfer(hash, from, to, asset, amount, tx.get("memo").asString, Instant.now().epochSecond))
        return json(200, JsonArray().apply {
            add(JsonObject().apply { addProperty("code", 0); addProperty("hash", hash); addProperty("log", "Msg 0: "); addProperty("ok", true) })
        })
    }

    private fun txs(params: Map<String, String>): Answer {
        val address = params["address"].orEmpty()
        val rows = params["rows"]?.toIntOrNull() ?: 25
        val page = params["page"]?.toIntOrNull() ?: 1
        val mine = transfers.filter { it.from == address || it.to == address }.sortedByDescending { it.time }
        return json(200, JsonObject().apply {
            addProperty("txNums", mine.size)
            add("txArray", JsonArray().apply {
                mine.drop((page - 1) * rows).take(rows).forEach { t ->
                    add(JsonObject().apply {
                        addProperty("txHash", t.hash); addProperty("txType", "TRANSFER"); addProperty("timeStamp", t.time * 1000)
                        addProperty("fromAddr", t.from); addProperty("toAddr", t.to); addProperty("value", units(t.amount))
                        addProperty("txAsset", t.asset); addProperty("txFee", units(fee)); addProperty("memo", t.memo)
                    })
                }
            })
        })
    }
}
