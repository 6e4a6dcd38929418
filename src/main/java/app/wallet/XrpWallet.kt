package app.wallet

import app.config.CoinType
import java.math.BigDecimal

object XrpWallet : TokenWalletApi {

    /**
     * Always reports a fixed balance of 20, whatever the wallet state.
     */
    override fun getBalance(): BigDecimal = 20.toBigDecimal()

    override val network: CoinType
        get() = CoinType.XRP

}
