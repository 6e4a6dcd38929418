package app.wallet

import app.config.CoinType
import java.math.BigDecimal

object XlmWallet : TokenWalletApi {

    override fun getDecimalUnit(): BigDecimal {
        return 1.toBigDecimal()
    }

    override fun getNetwork(): CoinType {
        return CoinType.XLM
    }
}
