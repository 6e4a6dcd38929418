// Stand-in for the Omni Layer explorer API (api.omniwallet.org): each address's Omni property
// balances (v1/address/addr/) and its Omni transactions (v1/transaction/address/<page>), kept per
// property; a simple send the BTC explorer stand-in takes (its OP_RETURN "omni" payload) moves them.
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.math.BigDecimal
import java.math.BigInteger
import standin.StandInServer.Answer
import standin.StandInServer.Call
import standin.StandInServer.Companion.json
import standin.StandInServer.Companion.notFound

class OmniExplorer(override val hosts: Set<String> = setOf("api.omniwallet.org")) : StandInServer.Handler {
    /** One Omni property; [divisible] ones count in units of 10^-8. */
    class Property(val id: Long, val name: String, val symbol: String, val divisible: Boolean = true) {
        val balances = mutableMapOf<String, BigInteger>()
    }

    class Send(val txid: String, val from: String, val to: String, val property: Property, val amount: BigInteger, val fee: Long, val time: Long, val valid: Boolean)

    val properties = mutableMapOf(31L to Property(31, "TetherUS", "USDT"))
    val sends = mutableListOf<Send>()

    /** The BTC explorer took [tx] from [sender]: an Omni simple send in it moves the property to the last address output. */
    fun take(tx: UtxoBlockbook.Tx, sender: String) {
        val data = tx.outputs.firstNotNullOfOrNull { it.data } ?: return
        if (data.size < 20 || String(data.copyOfRange(0, 4)) != "omni" || BigInteger(1, data.copyOfRange(4, 8)).signum() != 0) return
        val property = properties[BigInteger(1, data.copyOfRange(8, 12)).toLong()] ?: return
        val amount = BigInteger(1, data.copyOfRange(12, 20))
        val to = tx.outputs.last { it.address != null }.address!!
        // As Omni Core does, a send above the sender's balance is kept as an invalid transaction.
        val valid = (property.balances[sender] ?: BigInteger.ZERO) >= amount
        if (valid) {
            property.balances[sender] = property.balances.getValue(sender) - amount
            property.balances[to] = (property.balances[to] ?: BigInteger.ZERO) + amount
        }
        sends.add(Send(tx.txid, sender, to, property, amount, tx.fee, tx.time, valid))
    }

    private fun units(p: Property, v: BigInteger) = if (p.divisible) BigDecimal(v, 8).toPlainString() else v.toString()

    override fun answer(call: Call): Answer {
        val address = call.body.split('&').map { it.split('=', limit = 2) }.firstOrNull { it[0] == "addr" }?.getOrNull(1)
            ?.let { java.net.URLDecoder.decode(it, "UTF-8") } ?: return notFound(call)
        return when {
            call.path.startsWith("/v1/address/addr") -> json(200, JsonObject().apply {
                add("balance", JsonArray().apply {
                    properties.values.filter { it.balances.containsKey(address) }.forEach { p ->
                        add(JsonObject().apply {
                            addProperty("id", p.id.toString())
                            addProperty("symbol", p.symbol)
                            addProperty("value", p.balances.getValue(address).toString())
                            add("propertyinfo", JsonObject().apply {
                                addProperty("name", p.name)
                                addProperty("totaltokens", units(p, p.balances.values.fold(BigInteger.ZERO, BigInteger::add)))
                            })
                        })
                    }
                })
            })
            call.path.startsWith("/v1/transaction/address/") -> {
                val page = call.path.removePrefix("/v1/transaction/address/").toIntOrNull() ?: 1
                val rows = sends.filter { it.from == address || it.to == address }.sortedByDescending { it.time }
                json(200, JsonObject().apply {
                    addProperty("pages", (rows.size + 9) / 10)
                    add("transactions", JsonArray().apply {
                        rows.drop((page - 1) * 10).take(10).forEach { s ->
                            add(JsonObject().apply {
                                addProperty("txid", s.txid)
                                addProperty("sendingaddress", s.from)
                                addProperty("referenceaddress", s.to)
                                addProperty("fee", BigDecimal(BigInteger.valueOf(s.fee), 8).toPlainString())
                                addProperty("blocktime", s.time)
                                addProperty("valid", s.valid)
                                // Confirmations are always 1 in this stub, whereas the Omni
                                // explorer reports how many blocks deep each transaction lies.
                                addProperty("confirmations", 1)
                                addProperty("amount", units(s.property, s.amount))
                                addProperty("propertyid", s.property.id)
                                addProperty("propertyname", s.property.name)
                            })
                        }
                    })
                })
            }
            else -> notFound(call)
        }
    }
}
