// Stand-in for the PegNet explorer API (explorer.pegnetmarketcap.com/api/): each FA address's
// pegged-asset balances (in 1e-8 units), its transactions, the asset rates (USD × 1e8) and the
// synced Factom height. PegNet reads its transactions from Factom entries: the Factom stand-in
// hands each revealed entry here (a transfer or a conversion, applied when the address holds the
// amount, recorded as failed otherwise) and each FCT burn, which credits as much pFCT.
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import standin.StandInServer.Answer
import standin.StandInServer.Call
import standin.StandInServer.Companion.json
import standin.StandInServer.Companion.notFound

class PegNet(factom: FactomNode) : StandInServer.Handler {
    override val hosts = setOf("explorer.pegnetmarketcap.com")

    /** Balances by address, then by asset (PEG, pFCT, pUSD, ...). */
    val balances = mutableMapOf<String, MutableMap<String, Long>>()

    /** USD rates × 1e8 by asset. */
    val rates = mutableMapOf("PEG" to 100_000L, "pFCT" to 200_000_000L, "pUSD" to 100_000_000L, "pEUR" to 110_000_000L)

    /**
     * The sync height stays at this value, or at whatever a caller assigns, whereas the PegNet
     * explorer reports a height that grows as it follows the Factom chain.
     */
    var syncHeight = 240_000L

    /** One PegNet action: txaction 1 transfer, 2 conversion, 4 burn; executed 1 applied, -1 refused. */
    data class Action(
        val txid: String, val action: Int, val from: String, val fromAsset: String, val fromAmount: Long,
        val to: String, val toAsset: String, val toAmount: Long, val executed: Int, val second: Long
    )

    val actions = mutableListOf<Action>()

    init {
        factom.onBurn = { address, amount ->
            credit(address, "pFCT", amount)
            actions.add(Action("burn-${actions.size}", 4, address, "", amount, address, "pFCT", amount, 1, Instant.now().epochSecond))
        }
        factom.onEntry = ::take
    }

    private fun credit(address: String, asset: String, amount: Long) {
        val held = balances.getOrPut(address) { mutableMapOf() }
        held[asset] = (held[asset] ?: 0) + amount
    }

    private fun take(entry: JsonObject) {
        fun s(name: String) = entry.get(name)?.asString.orEmpty()
        val from = s("address")
        val asset = s("from_asset")
        val amount = s("amount").toLong()
        val toAsset = s("to_asset")
        val conversion = toAsset.isNotEmpty()
        val toAmount = if (!conversion) amount else BigDecimal(amount).multiply(BigDecimal(rates[asset] ?: 0))
            .divide(BigDecimal(rates.getValue(toAsset)), 0, RoundingMode.DOWN).toLong()
        val to = if (conversion) from else s("to_address")
        val held = balances[from]?.get(asset) ?: 0
        val executed = if (held >= amount && amount > 0 && (rates[asset] ?: 0) > 0) 1 else -1
        if (executed == 1) {
            credit(from, asset, -amount)
            credit(to, if (conversion) toAsset else asset, toAmount)
        }
        val id = StandInSigned.hexOf(StandInSigned.sha256(entry.toString().toByteArray()))
        actions.add(Action(id, if (conversion) 2 else 1, from, asset, amount, to, if (conversion) toAsset else "", toAmount, executed,
            s("timestamp").toLongOrNull()?.div(1000) ?: Instant.now().epochSecond))
    }

    override fun answer(call: Call): Answer {
        val body = call.json() as? JsonObject ?: JsonObject()
        return when (call.path) {
            "/api/milavia/balance" -> data(JsonObject().apply {
                balances[body.get("address")?.asString].orEmpty().forEach { (asset, amount) -> addProperty(asset, amount.toString()) }
            })
            "/api/milavia/transactions" -> transactions(body.get("address")?.asString.orEmpty(), body.get("pageIndex")?.asInt ?: 0)
            "/api/stats/pegRates" -> data(JsonObject().apply { rates.forEach { (asset, rate) -> addProperty(asset, rate) } })
            "/api/stats/syncData" -> json(200, JsonObject().apply { addProperty("syncheight", syncHeight) })
            else -> notFound(call)
        }
    }

    private fun data(data: JsonObject) = json(200, JsonObject().apply { add("data", data) })

    private fun transactions(address: String, offset: Int) = data(JsonObject().apply {
        add("actions", JsonArray().apply {
            actions.filter { it.from == address || it.to == address }.reversed().drop(offset).take(50).forEach { a ->
                add(JsonObject().apply {
                    addProperty("txid", a.txid)
                    addProperty("executed", a.executed)
                    addProperty("fromaddress", a.from)
                    addProperty("txaction", a.action)
                    add("outputs", JsonArray().apply { add(JsonObject().apply { addProperty("address", a.to); addProperty("amount", a.toAmount) }) })
                    addProperty("fromasset", a.fromAsset)
                    addProperty("fromamount", a.fromAmount)
                    addProperty("toasset", a.toAsset)
                    addProperty("toamount", a.toAmount)
                    addProperty("timestamp", Instant.ofEpochSecond(a.second).toString())
                })
            }
        })
    })
}
