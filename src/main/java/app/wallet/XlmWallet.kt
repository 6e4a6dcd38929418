/*
 * Singleton wallet for the XLM network that overrides only the decimal unit, returning one, and
 * the network.
 */
package app.wallet

import app.config.CoinType
import java.math.BigDecimal

object XlmWallet : TokenWalletApi {

    override fun getDecimalUnit(): BigDecimal {
        return 1.toBigDecimal()
    }

    override val network: CoinType get() {
        return CoinType.XLM
    }
}
