/*
 * Realm-persisted payment record built from a JSON response. The constructor reads the "data"
 * object and its nested billInfo, supportedCoins and transferInfo sections, then resolves each
 * supported coin to a known Token. Only the fields without @Ignore are stored; the rest exist only
 * on the parsed instance.
 */
package wallet.model

import app.extensions.formatWithUnit
import app.extensions.getBigDecimalOrDefault
import app.extensions.getJsonElementOrNull
import app.extensions.getJsonObjectOrNull
import app.extensions.getLongOrDefault
import app.extensions.getStringOrDefault
import app.wallet.NetworkWallet
import com.google.gson.JsonObject
import com.fenbefen.wallet.model.crypto.Token
import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey
import org.json.JSONObject
import java.math.BigDecimal

open class JalritroPayment() : RealmObject() {
    companion object {
        /**
         * Queries the default Realm instance and copies the results into a plain List.
         */
        fun findAll() = Realm.getDefaultInstance().where(JalritroPayment::class.java).findAll().toList()
    }

    @PrimaryKey
    var paymentID: String = ""

    var status: String = ""

    var chain: String = ""

    var txHash: String = ""

    @Ignore var createAt: Long = System.currentTimeMillis()
    @Ignore var description: String = ""
    @Ignore var acceptTokens: MutableList<Token> = ArrayList()
    @Ignore var address: String = ""
    @Ignore var qrCodeValue: String = ""
    @Ignore var amount: BigDecimal = BigDecimal.ZERO
    @Ignore var price: BigDecimal = BigDecimal.ZERO
    @Ignore var currency: String = ""
    @Ignore var expire: Long = 0

    /**
     * amountUnit and priceUnit are persisted, but the constructor fills only priceUnit.
     */
    var amountUnit: String = ""

    var priceUnit: String = ""

    constructor(value: JsonObject) : this() {
        // If "data" is absent, every field keeps its default and paymentID stays empty.
        value.getJsonObjectOrNull("data")?.run {
            status = getStringOrDefault("status")
            paymentID = getStringOrDefault("paymentId")
            expire = getLongOrDefault("expireAt")
            // Falls back to zero unless "amount" is a numeric string.
            amount = getStringOrDefault("amount").toBigDecimalOrNull() ?: BigDecimal.ZERO
            getJsonObjectOrNull("billInfo")?.run {
                currency = getStringOrDefault("currency")
                // The bill's "amount" becomes price. It is separate from the top-level amount
                // parsed above.
                price = getBigDecimalOrDefault("amount")
                description = getStringOrDefault("description")

                // For example, price 1.5 with currency USD gives the formatted price at 8 decimals
                // followed by " USD".
                priceUnit = "${price.formatWithUnit(decimal = 8)} ${currency}"
            }
            // Each supported coin is re-parsed as an org.json object so optString can read prefix
            // and symbol.
            getJsonElementOrNull("supportedCoins")?.map { JSONObject(it.toString()) }
                ?.forEachIndexed { _, coinJson ->
                    val prefix = coinJson.optString("prefix")
                    val symbol = coinJson.optString("symbol")
                    // The coin's prefix is matched against each network's chainName, and the
                    // network's name is then used for the token lookup. Coins with no matching
                    // network or token are skipped silently.
                    val coin = NetworkWallet.getAllNetworks().find { it.chainName == prefix }
                    if (coin != null) {
                        val token = Token.findBySymbolAndChain(symbol, coin.name)
                        if (token != null) {
                            acceptTokens.add(token)
                        }
                    }
                }

            getJsonObjectOrNull("transferInfo")?.run {
                address = getStringOrDefault("address")
                qrCodeValue = getStringOrDefault("qrcodeValue")
            }
        }
    }
}
