package com.fenbefen.wallet.service.exchange.kucoi.response

/**
 * A page of fills; code "200000" means success, otherwise msg says why.
 */
data class TradeResponse(
    val code: String? = null,
    val msg: String? = null,
    val data: DataTrade? = null
)
