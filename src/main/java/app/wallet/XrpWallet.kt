package app.wallet

import app.config.CoinType
import java.math.BigDecimal

object XrpWallet : TokenWalletApi {

    /**
     * Always reports a fixed 20 whole XRP, which callers hold back from the balance.
     */
    override fun getDecimalUnit(): BigDecimal = 20.toBigDecimal()

    override val network: CoinType
        get() = CoinType.XRP

}
