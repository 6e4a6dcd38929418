// Stand-in for Binance Chain and its DEX (dex.binance.org, with its explorer explorer.binance.org):
// accounts by bnb1 address with their account number, sequence and free and locked balance per
// asset (tests fund them), the assets the explorer describes, the DEX markets with their tick and
// lot size and 24 h ticker, the order book (levels of other traders a test sets plus the accounts'
// open orders), each address's open and closed orders, and the broadcast of a signed transaction.
// A broadcast is the wallet-core stand-in's signed message (the canonical sign request followed by
// a secp256k1 signature over its SHA-256): the signature must recover the sender's key, and the
// chain id, account number and sequence must be the account's. A MsgOrder locks the funds and
// rests in the book and the open orders; a MsgCancelOrder (by the order's id) frees them. Prices and
// quantities on the wire are in 1e-8 units. Errors come as the node's {"code", "message"}.
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import standin.StandInServer.Answer
import standin.StandInServer.Call
import standin.StandInServer.Companion.json
import standin.StandInServer.Companion.notFound
import org.web3j.crypto.Sign
import wallet.core.jni.ChainKeys
import wallet.core.jni.Hash
import java.math.BigDecimal
import java.math.BigInteger
import java.time.Instant

class BinanceDex : StandInServer.Handler {
    override val hosts = setOf("dex.binance.org", "explorer.binance.org")

    /** One asset, e.g. "BNB" or "XYZ-1A2" (its symbol on the DEX is the part before the dash). */
    class Asset(val asset: String, val name: String, val decimals: Int = 8)

    /** One market of [base] against [quote], with its tick and lot size, last price and 24 h change in percent. */
    class Market(val base: String, val quote: String, val tickSize: String = "0.0001", val lotSize: String = "1",
                 var lastPrice: String = "0", var priceChangePercent: String = "0") {
        val symbol get() = "${base}_$quote"
    }

    class Account(val number: Long) {
        var sequence = 0L
        val free = mutableMapOf<String, BigDecimal>()
        val locked = mutableMapOf<String, BigDecimal>()
    }

    /** An order of an address (sender set) or a level of other traders; side 1 buy, 2 sell. */
    class Order(val id: String, val sender: String?, val symbol: String, val side: Int, val price: BigDecimal, val quantity: BigDecimal, val time: Long) {
        var cumulate: BigDecimal = BigDecimal.ZERO
        var status = "Ack"
    }

    val chainId = "Binance-Chain-Tigris"
    val assets = linkedMapOf("BNB" to Asset("BNB", "Binance Chain Native Token"))
    val markets = linkedMapOf<String, Market>()
    val accounts = mutableMapOf<String, Account>()
    val orders = mutableListOf<Order>()
    private var next = 1L

    fun addMarket(market: Market) {
        markets[market.symbol] = market
    }

    fun fund(address: String, asset: String, amount: BigDecimal) {
        val a = account(address)
        a.free[asset] = (a.free[asset] ?: BigDecimal.ZERO) + amount
    }

    fun addLevel(symbol: String, side: Int, price: String, quantity: String) {
        orders += Order("level-${next++}", null, symbol, side, BigDecimal(price), BigDecimal(quantity), System.currentTimeMillis())
    }

    private fun account(address: String) = accounts.getOrPut(address) { Account(next++) }

    /** The chain under the DEX (BinanceChain.kt): its transfers, history and the accounts without DEX state. */
    val chain = BinanceChain()

    override fun answer(call: Call): Answer {
        val p = call.params
        if (call.host == "explorer.binance.org") return when (call.path) {
            "/api/v1/asset" -> json(200, JsonObject().apply {
                val a = assets[p["asset"]]
                addProperty("id", if (a == null) 0 else assets.keys.indexOf(a.asset) + 1)
                if (a != null) {
                    addProperty("asset", a.asset); addProperty("name", a.name); addProperty("mappedAsset", a.asset.substringBefore('-'))
                    addProperty("assetImg", ""); addProperty("decimals", a.decimals); addProperty("type", "BEP2")
                }
            })
            else -> chain.answer(call)
        }
        return when {
            call.path.startsWith("/api/v1/account/") -> {
                val address = call.path.substringAfterLast('/')
                val a = accounts[address] ?: return chain.answer(call)
                json(200, JsonObject().apply {
                    addProperty("account_number", a.number); addProperty("address", address); addProperty("sequence", a.sequence)
                    add("public_key", JsonArray())
                    add("balances", JsonArray().apply {
                        (a.free.keys + a.locked.keys).forEach { s ->
                            add(JsonObject().apply {
                                addProperty("symbol", s); addProperty("free", plain(a.free[s])); addProperty("locked", plain(a.locked[s])); addProperty("frozen", "0.00000000")
                            })
                        }
                    })
                })
            }
            call.path == "/api/v1/markets" -> json(200, JsonArray().apply {
                markets.values.forEach { m ->
                    add(JsonObject().apply {
                        addProperty("base_asset_symbol", m.base); addProperty("quote_asset_symbol", m.quote)
                        addProperty("list_price", m.lastPrice); addProperty("tick_size", m.tickSize); addProperty("lot_size", m.lotSize)
                    })
                }
            })
            call.path == "/api/v1/ticker/24hr" -> json(200, JsonArray().apply {
                markets.values.filter { p["symbol"] == null || it.symbol == p["symbol"] }.forEach { m ->
                    add(JsonObject().apply {
                        addProperty("symbol", m.symbol); addProperty("baseAssetName", m.base); addProperty("quoteAssetName", m.quote)
                        addProperty("lastPrice", m.lastPrice); addProperty("priceChangePercent", m.priceChangePercent)
                    })
                }
            })
            call.path == "/api/v1/depth" -> {
                val open = orders.filter { it.symbol == p["symbol"] && it.status == "Ack" }
                fun side(side: Int) = JsonArray().apply {
                    open.filter { it.side == side }.groupBy { it.price.stripTrailingZeros() }
                        .map { (price, list) -> price to list.fold(BigDecimal.ZERO) { a, o -> a + o.quantity - o.cumulate } }
                        .sortedBy { if (side == 1) -it.first else it.first }.take(p["limit"]?.toIntOrNull() ?: 100)
                        .forEach { (price, q) -> add(JsonArray().apply { add(plain(price)); add(plain(q)) }) }
                }
                json(200, JsonObject().apply { add("bids", side(1)); add("asks", side(2)); addProperty("height", next) })
            }
            call.path == "/api/v1/orders/open" || call.path == "/api/v1/orders/closed" -> {
                val open = call.path.endsWith("open")
                val list = orders.filter { it.sender == p["address"] && it.symbol == p["symbol"] && (it.status == "Ack") == open }
                json(200, JsonObject().apply {
                    add("order", JsonArray().apply { list.forEach { add(orderJson(it)) } })
                    addProperty("total", list.size)
                })
            }
            call.path == "/api/v1/broadcast" && call.method == "POST" -> broadcast(call)
            else -> chain.answer(call)
        }
    }

    private fun broadcast(call: Call): Answer {
        val raw = ChainKeys.unhex(call.body.trim())
        if (raw.size <= 65) return error(400, 65536, "tx parse error")
        val body = raw.copyOfRange(0, raw.size - 65)
        val sig = raw.copyOfRange(raw.size - 65, raw.size)
        val tx = JsonParser.parseString(String(body)).asJsonObject
        // A transfer is the chain's.
        if (tx.get("type")?.asString !in setOf("MsgOrder", "MsgCancelOrder")) return chain.answer(call)
        val msg = tx.getAsJsonArray("msgs")[0].asJsonObject
        val sender = msg.get("sender").asString
        val key = runCatching {
            Sign.signedMessageHashToKey(Hash.sha256(body), Sign.SignatureData((sig[64] + 27).toByte(), sig.copyOfRange(0, 32), sig.copyOfRange(32, 64)))
        }.getOrNull()
        val compressed = key?.let { byteArrayOf(if (it.testBit(0)) 3 else 2) + ChainKeys.bytes32(it.shiftRight(256)) }
        if (compressed == null || ChainKeys.bech32("bnb", ChainKeys.hash160(compressed)) != sender) return error(401, 65540, "signature verification failed")
        val a = accounts[sender] ?: return error(400, 65545, "account $sender does not exist")
        if (tx.get("chain_id").asString != chainId || tx.get("account_number").asString != a.number.toString())
            return error(401, 65540, "signature verification failed: wrong chain id or account number")
        if (tx.get("sequence").asString != a.sequence.toString()) return error(401, 65539, "Invalid sequence. Got ${tx.get("sequence").asString}, expected ${a.sequence}")
        val e8 = BigDecimal.ONE.movePointLeft(8)
        when (tx.get("type").asString) {
            "MsgOrder" -> {
                val m = markets[msg.get("symbol").asString] ?: return error(400, 393222, "trading pair not found: ${msg.get("symbol").asString}")
                val price = msg.get("price").asBigDecimal * e8
                val quantity = msg.get("quantity").asBigDecimal * e8
                val side = msg.get("side").asInt
                val (asset, cost) = if (side == 1) m.quote to price * quantity else m.base to quantity
                if ((a.free[asset] ?: BigDecimal.ZERO) < cost) return error(400, 393225, "do not have enough token to lock, asset: $asset")
                a.free[asset] = a.free.getValue(asset) - cost
                a.locked[asset] = (a.locked[asset] ?: BigDecimal.ZERO) + cost
                orders += Order(msg.get("id").asString, sender, m.symbol, side, price, quantity, System.currentTimeMillis())
            }
            "MsgCancelOrder" -> {
                val o = orders.firstOrNull { it.sender == sender && it.id == msg.get("refid").asString && it.status == "Ack" }
                    ?: return error(400, 393223, "Failed to find order [${msg.get("refid").asString}]")
                val m = markets.getValue(o.symbol)
                val (asset, amount) = if (o.side == 1) m.quote to o.price * (o.quantity - o.cumulate) else m.base to o.quantity - o.cumulate
                a.locked[asset] = a.locked.getValue(asset) - amount
                a.free[asset] = (a.free[asset] ?: BigDecimal.ZERO) + amount
                o.status = "Canceled"
            }
            else -> return error(400, 65537, "unknown message type")
        }
        a.sequence++
        return json(200, JsonArray().apply {
            add(JsonObject().apply {
                addProperty("code", 0); addProperty("hash", ChainKeys.hex(Hash.sha256(raw)).uppercase()); addProperty("log", "Msg 0: "); addProperty("ok", true)
            })
        })
    }

    private fun orderJson(o: Order) = JsonObject().apply {
        addProperty("orderId", o.id); addProperty("owner", o.sender); addProperty("symbol", o.symbol); addProperty("side", o.side)
        addProperty("price", plain(o.price)); addProperty("quantity", plain(o.quantity)); addProperty("cumulateQuantity", plain(o.cumulate))
        addProperty("status", o.status); addProperty("type", 2); addProperty("timeInForce", 1)
        addProperty("orderCreateTime", Instant.ofEpochSecond(o.time / 1000).toString())
    }

    private fun plain(v: BigDecimal?) = (v ?: BigDecimal.ZERO).setScale(8, java.math.RoundingMode.DOWN).toPlainString()

    private fun error(status: Int, code: Int, message: String) =
        json(status, JsonObject().apply { addProperty("code", code); addProperty("message", message) })
}
