// Stand-in for the outside servers the app talks to: one loopback HTTP server (the JDK's
// com.sun.net.httpserver). With the host setting `wallet.api.override` pointing here, a request for
// https://<host>/<path>?<query> arrives as /<host>/<path>?<query>; the first path segment picks the
// handler of that host. Each outside service family has its handler, with its state, in a file of
// its own beside this one.
package standin

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class StandInServer {
    /** One request as it reached a handler: method, host, path (without the host) and body. */
    data class Call(
        val method: String, val host: String, val path: String, val query: String, val body: String,
        val headers: Map<String, String> = emptyMap()
    ) {
        /** The query's parameters, decoded. */
        val params: Map<String, String>
            get() = query.split('&').filter { it.isNotEmpty() }.associate {
                val (k, v) = (it.split('=', limit = 2) + "")
                URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
            }

        fun json(): JsonElement = if (body.isBlank()) JsonObject() else JsonParser.parseString(body)
    }

    /** One answer: status, body and its content type. */
    class Answer(val status: Int, val body: String, val type: String = "application/json")

    /** One outside service family: the hosts it answers for, and how it answers. */
    interface Handler {
        val hosts: Set<String>
        fun answer(call: Call): Answer
    }

    /** Every request in the order it arrived. */
    val calls: MutableList<Call> = CopyOnWriteArrayList()

    val backend = WalletBackend()
    val identity = IdentityServer()
    val ethereum = EthereumNode()
    val etherscan = Etherscan(ethereum)
    // The other EVM networks: a node per network (the RPC host its channel names, its chain id)
    // and, where the explorer has Etherscan's API, that explorer over the same ledger.
    val bsc = EthereumNode(setOf("bsc-dataseed.binance.org"), 56)
    val bscscan = Etherscan(bsc, "api.bscscan.com", "bscscan.com", "BEP20")
    val polygon = EthereumNode(setOf("polygon-rpc.com"), 137)
    val polygonscan = Etherscan(polygon, "api.polygonscan.com", "polygonscan.com", "ERC-20")
    val heco = EthereumNode(setOf("http-mainnet.hecochain.com"), 128)
    val hecoinfo = Etherscan(heco, "api.hecoinfo.com", "hecoinfo.com", "HRC20")
    val kcc = EthereumNode(setOf("rpc-mainnet.kcc.network"), 321)
    val tomo = EthereumNode(setOf("rpc.tomochain.com"), 88)
    val etc = EthereumNode(setOf("www.ethercluster.com"), 61)
    val klaytn = EthereumNode(setOf("kaikas.cypress.klaytn.net"), 8217)
    val kccExplorer = KccExplorer(kcc)
    val tomoScan = TomoScan(tomo)
    val etcBlockbook = Blockbook(etc, setOf("etc1.trezor.io", "etc2.trezor.io"))
    val klaytnScope = KlaytnScope(klaytn)
    // The DEXes the swap screen quotes and trades on, over those networks' nodes: PancakeSwap on
    // BSC and QuickSwap on Polygon (router, factory, wrapped coin, fee in basis points, token list).
    val pancakeSwap = AmmRouter(bsc, "0x10ED43C718714eb63d5aA57B78B54704E256024E", "0xcA143Ce32Fe78f1f7019d7d551a6402fC5350c73",
        "0xbb4CdB9CBd36B01bD1cBaEBF2De08d9173bc095c", 25, setOf("tokens.pancakeswap.finance"), "/pancakeswap-extended.json", "BNB")
        .also { bsc.dex = it }
    val quickSwap = AmmRouter(polygon, "0xa5E0829CaCEd8fFDD4De3c43696c57F7D7A678ff", "0x5757371414417b8c6caad45baef941abc7d3ab32",
        "0x0d500b1d8e8ef31e21c99d1db9a6444d3adf1270", 30, setOf("unpkg.com"),
        "/quickswap-default-token-list@1.1.2/build/quickswap-default.tokenlist.json", "MATIC").also { polygon.dex = it }
    val coinGecko = CoinGecko()
    val fearGreed = FearGreedIndex()
    val fio = FioNode()
    val binance = BinanceExchange()
    val vinex = VinexExchange()
    val biki = Biki()
    val huobi = HuobiExchange()
    val binanceBridge = BinanceBridge()
    val drareRa = DrareRa()
    val swft = Swft()
    val jalveno = Jalveno()
    val eos = EosNode()
    val kucoin = KucoinExchange()
    val okex = OkexExchange()
    val bitfinex = BitfinexExchange()
    val ripple = RippleNode()
    val cosmos = CosmosHub()
    val binanceChain: BinanceChain get() = binanceDex.chain
    val nano = NanoNode()
    val tezos = TezosNode()
    val zilliqa = ZilliqaNode()
    val neo = NeoScan()
    // The UTXO chains' Blockbook explorers, one ledger per chain under the hosts its nodes list
    // names, with the chain's address version bytes; the Omni explorer follows the BTC one.
    private fun hostsOf(vararg names: String) = names.toSet()
    private fun b(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }
    val btc = UtxoBlockbook(hostsOf("btc1.trezor.io", "btc2.trezor.io", "btc3.trezor.io", "btc4.trezor.io", "btc5.trezor.io",
        "blockbook-bitcoin.binancechain.io", "blockbook-bitcoin2.binancechain.io", "blockbook-bitcoin3.binancechain.io",
        "blockbook-bitcoin4.binancechain.io", "bitcoin.atomicwallet.io", "bitcoin.atomicnodes.com"), b(0x00), b(0x05))
    val bch = UtxoBlockbook(hostsOf("bch1.trezor.io", "bch2.trezor.io", "bch3.trezor.io", "bch4.trezor.io", "bch5.trezor.io",
        "blockbook-bcash.binancechain.io", "blockbook-bcash2.binancechain.io"), b(0x00), b(0x05))
    val dash = UtxoBlockbook(hostsOf("dash1.trezor.io", "dash2.trezor.io", "dash3.trezor.io", "dash4.trezor.io", "dash5.trezor.io",
        "blockbook-dash.binancechain.io", "blockbook-dash2.binancechain.io"), b(0x4C), b(0x10))
    val ltc = UtxoBlockbook(hostsOf("ltc1.trezor.io", "ltc2.trezor.io", "ltc3.trezor.io", "ltc4.trezor.io", "ltc5.trezor.io",
        "blockbook-litecoin.binancechain.io", "blockbook-litecoin2.binancechain.io", "litecoin.atomicwallet.io", "litecoin.atomicnodes.com"), b(0x30), b(0x32))
    val doge = UtxoBlockbook(hostsOf("doge1.trezor.io", "doge2.trezor.io", "doge3.trezor.io", "doge4.trezor.io", "doge5.trezor.io",
        "blockbook-dogecoin.binancechain.io", "blockbook-dogecoin2.binancechain.io", "dogecoin.atomicwallet.io", "dogecoin.atomicnodes.com"), b(0x1E), b(0x16))
    val qtum = UtxoBlockbook(hostsOf("blockv3.qtum.info", "qtum.atomicwallet.io", "qtum.atomicnodes.com"), b(0x3A), b(0x32))
    val xzc = UtxoBlockbook(hostsOf("blockbook.zcoin.io", "blockbookv3.zcoin.io"), b(0x52), b(0x07))
    val zec = UtxoBlockbook(hostsOf("zec1.trezor.io"), b(0x1C, 0xB8), b(0x1C, 0xBD))
    val omni = OmniExplorer().also { o -> btc.onData = o::take }
    val bitrue = BinanceExchange(setOf("www.bitrue.com"), tickerLists = true)
    val ralteria = RalteriaExchange()
    val binanceDex = BinanceDex()
    // DIVI's explorer comes only from the backend's remote config (chainz_api), as do the nodes above.
    val divi = UtxoBlockbook(hostsOf("chainz.cryptoid.info"), b(0x1E), b(0x0D))
    init {
        mapOf("BTC" to btc, "BCH" to bch, "DASH" to dash, "LTC" to ltc, "DOGE" to doge, "QTUM" to qtum, "XZC" to xzc, "ZEC" to zec, "ETC" to etcBlockbook)
            .forEach { (chain, node) -> backend.blockbookNodes[chain] = node.hosts.map { "https://$it" } }
        backend.chainzNodes += divi.hosts.map { "https://$it" }
    }
    // TRON (TronGrid's node and tronscan's API) and MCASH (its node and mcashscan), one TRON-style network each.
    val tron = TronNode(setOf("api.trongrid.io", "apilist.tronscan.io"), 0x41, "TRX", 6)
    val mcash = TronNode(setOf("mainnet.mcash.network", "api.mcashscan.io"), 0x32, "MCASH", 8).also { backend.lucky.mcash = it }
    val landafen = Landafen(mcash)
    // The JalriTro payment gateway, which sees its payments paid on these chains.
    val paymentGateway = PaymentGateway(mapOf("MCASH" to mcash, "TRX" to tron))
    val horizon = Horizon()
    val factom = FactomNode()
    val pegNet = PegNet(factom)
    val lisk = LiskNode(hostsOf("node01.lisk.io", "testnet.lisk.io"), "ed14889723f24ecc54871d058d98ce91ff2f973192075c0155ba2b7b70ad2511")
    val news = NewsFeed()
    val eventCalendar = EventCalendar()
    private val handlers = listOf(
        backend, identity, ethereum, etherscan, coinGecko, fearGreed, fio,
        bsc, bscscan, polygon, polygonscan, heco, hecoinfo, kcc, kccExplorer, tomo, tomoScan, etc, etcBlockbook,
        klaytn, klaytnScope, binance,
        vinex, biki, huobi, binanceBridge, drareRa, swft, jalveno, eos,
        kucoin, okex, bitfinex, btc, bch, dash, ltc, doge, qtum, xzc, zec, omni,
        bitrue, ralteria, binanceDex, pancakeSwap, quickSwap, divi, tron, mcash, landafen,
        ripple, cosmos, nano, tezos, zilliqa, neo,
        factom, pegNet, lisk, horizon, news, eventCalendar, paymentGateway
    )

    private var server: HttpServer? = null

    /** Starts on a free loopback port and points the host setting at it; answers the base URL. */
    fun start(): String {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.executor = Executors.newCachedThreadPool()
        http.createContext("/") { exchange -> handle(exchange) }
        http.start()
        server = http
        val base = "http://127.0.0.1:${http.address.port}"
        System.setProperty("wallet.api.override", base)
        return base
    }

    fun stop() {
        server?.stop(0)
        server = null
        System.clearProperty("wallet.api.override")
    }

    private fun handle(exchange: HttpExchange) {
        val parts = exchange.requestURI.rawPath.trimStart('/').split('/', limit = 2)
        val call = Call(
            exchange.requestMethod, parts[0], "/" + parts.getOrElse(1) { "" },
            exchange.requestURI.rawQuery.orEmpty(), exchange.requestBody.readBytes().toString(Charsets.UTF_8),
            exchange.requestHeaders.mapValues { it.value.firstOrNull().orEmpty() }
        )
        calls.add(call)
        val answer = try {
            synchronized(this) {
                handlers.firstOrNull { call.host in it.hosts }?.answer(call) ?: notFound(call)
            }
        } catch (e: Exception) {
            Answer(400, JsonObject().apply { addProperty("error", e.toString()) }.toString())
        }
        val bytes = answer.body.toByteArray()
        exchange.responseHeaders.add("Content-Type", answer.type)
        exchange.sendResponseHeaders(answer.status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        fun json(status: Int, body: JsonElement) = Answer(status, body.toString())

        /** The app's own backend wraps its data as {success, data}. */
        fun ok(data: JsonElement) = json(200, JsonObject().apply {
            addProperty("success", true)
            add("data", data)
        })

        fun notFound(call: Call) =
            json(404, JsonObject().apply { addProperty("message", "no handler for ${call.host}${call.path}") })
    }
}
