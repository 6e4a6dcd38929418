package com.fenbefen.wallet.service.exchange.kucoi.response

import java.math.BigDecimal

/**
 * One fill; feeRate is the rate charged on it.
 */
data class Trade(
    val feeRate: BigDecimal? = null
)
