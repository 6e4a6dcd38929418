/*
 * Models a payment as a scheme and address, plus an optional amount, memo and token symbol, and
 * converts it to and from a URI string. parse and fromJson build requests; parse keeps only
 * schemes that match a known network's chainName. toString writes the URI back, using the
 * parameter names each scheme expects. send resolves the current activity, the network and the
 * token, then shows an error, asks the user to create a wallet, or opens the send screen with this
 * request. Amount, memo and symbol stay mutable after construction, and parse fills them in that
 * way.
 */
package wallet.model

import androidx.appcompat.app.AppCompatActivity
import app.approve.DialogType
import app.config.CoinType
import app.extensions.showError
import app.extensions.showMessageDialog
import app.extensions.toBigDecimalOrZero
import app.setup.AppContextHolder
import app.wallet.NetworkWallet
import com.google.common.base.Splitter
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.screen.send.SendTokenActivity
import java.math.BigDecimal
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder

class PaymentRequest(val scheme: String, val address: String, var amount: BigDecimal = BigDecimal.valueOf(0), var memo: String = "", var symbol: String = "") {
    /**
     * The token's chain is matched against network names, and that network's chainName becomes the
     * scheme; with no match the scheme is empty, so send later shows the not-supported error.
     */
    constructor(token: Token, address: String): this(NetworkWallet.getAllNetworks().find { it.name == token.chain }?.chainName ?: "", address) {
        this.symbol = token.symbol
    }

    private val isEthereum get() = scheme == "ethereum"

    /**
     * Recomputed on each access; empty when no CoinType has this scheme as its chainName.
     */
    val networks: List<CoinType>
        get() {
            val result = mutableListOf<CoinType>()
            for (network in CoinType.values()) {
                if (network.chainName == scheme) {
                    result.add(network)
                }
            }
            return result
        }

    fun send() {
        // Returns without any message when the current context is not an AppCompatActivity.
        val activity = AppContextHolder.getCurrentContext() as? AppCompatActivity ?: return
        val networkParams = NetworkWallet.getAllNetworks().find { it.chainName == scheme }
        if (networkParams == null) {
            showError(Throwable(activity.getString(R.string.error_not_support_token)), activity.supportFragmentManager)
            return
        }

        val token: Token?
        if (symbol.isNotEmpty()) {
            // A named symbol must exist on this network, otherwise a warning shows the symbol
            // followed by the network name in parentheses.
            token = Token.findBySymbolAndChain(symbol, networkParams.name)
            if (token == null) {
                showMessageDialog("${activity.getString(R.string.error_send_unsupported, "${symbol} (${networkParams.name})")}", activity.supportFragmentManager, DialogType.WARNING)
                return
            }
        } else {
            // Without a symbol, the network's own coin is used; the !! throws a
            // NullPointerException if no token has that code.
            token = Token.findByCode(networkParams.name)!!
        }

        // The network has no wallet address yet
        if (networkParams.networkParams.address.isEmpty()) {
            networkParams.networkParams.showCreateWallet(activity.supportFragmentManager)
            return
        }

        // Reached only after the network, token and wallet-address checks pass.
        SendTokenActivity.start(activity, token, this)
    }

    /**
     * For example, scheme "ethereum", address "0xabc", amount 1.5 and symbol "X" give
     * "ethereum:0xabc?value=1.5&symbol=X". A zero or negative amount is left out, and values are
     * URL-encoded, but the address is not.
     */
    override fun toString(): String {
        var url = "${scheme}:${address}"

        val params = mutableMapOf<String, String>()
        if (amount > BigDecimal.ZERO) {
            params["${if (isEthereum) "value" else "amount"}"] = amount.toPlainString()
        }
        if (symbol.isNotEmpty()) {
            params["symbol"] = symbol
        }
        if (memo.isNotEmpty()) {
            // Ripple names the memo "tag"; parse accepts both names.
            params["${if (scheme == "ripple") "tag" else "memo"}"] = memo
        }

        if (params.isNotEmpty()) {
            url += "?${params.map { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }.joinToString("&")}"
        }

        return url
    }

    companion object Parser {

        /**
         * The payment a server asks for, as {scheme, address, amount, symbol, memo}; null without
         * one, or without its scheme or address.
         */
        fun fromJson(json: com.google.gson.JsonObject?): PaymentRequest? {
            val scheme = json?.get("scheme")?.asString ?: return null
            val address = json.get("address")?.asString ?: return null
            return PaymentRequest(scheme, address, json.get("amount")?.asBigDecimal ?: BigDecimal.ZERO,
                json.get("memo")?.asString ?: "", json.get("symbol")?.asString ?: "")
        }

        /**
         * Returns null for an unknown scheme or for any exception thrown while parsing, such as a
         * malformed URI.
         */
        fun parse(uriString: String): PaymentRequest? {
            return try {
                val uri = URI.create(uriString)
                val scheme = uri.scheme

                val networkParams = NetworkWallet.getAllNetworks().find { it.chainName == scheme } ?: return null

                // The raw scheme-specific part keeps percent-escapes, so values are decoded only
                // after they are split apart.
                val pathWithQuery = uri.rawSchemeSpecificPart.split("?")
                val address = pathWithQuery.firstOrNull() ?: return null

                val instance = PaymentRequest(scheme, address)
                if (pathWithQuery.size > 1) {
                    // Takes everything after the first '?', so a later '?' stays inside the query.
                    // For example, "bitcoin:abc?amount=0.5&memo=hi" gives address "abc" and query
                    // "amount=0.5&memo=hi".
                    val query = uri.rawSchemeSpecificPart.drop(address.length + 1)

                    // Guava's map splitter throws on a duplicate key or on an entry without '=';
                    // the catch below turns that into null.
                    val params = Splitter.on('&').omitEmptyStrings().withKeyValueSeparator('=').split(query).mapValues { URLDecoder.decode(it.value, "UTF-8") }
                    params.forEach {
                        // Unknown keys are ignored, and a later alias (for example "value" after
                        // "amount") overwrites the earlier one.
                        when (it.key) {
                            "amount", "value" -> {
                                instance.amount = it.value.toBigDecimalOrZero()
                            }
                            "symbol" -> {
                                instance.symbol = it.value
                            }
                            "memo", "tag" -> {
                                instance.memo = it.value
                            }
                        }
                    }
                }

                instance
            } catch (e: Exception) {
                return null
            }
        }
    }
}
