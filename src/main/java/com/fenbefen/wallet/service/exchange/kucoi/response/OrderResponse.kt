/*
 * Reply holding a status code and one page of order items.
 */
package com.fenbefen.wallet.service.exchange.kucoi.response

data class OrderResponse(
    val code: String? = null,
    val data: Data? = null
)
