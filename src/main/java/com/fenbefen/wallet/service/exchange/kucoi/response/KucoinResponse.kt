package com.fenbefen.wallet.service.exchange.kucoi.response

import a9.c_2

class KucoinResponse<R>(
    @c_2("code")
    var code: String? = null,
    @c_2("msg")
    var msg: String? = null,
    @c_2("data")
    val data: R? = null
) {
    /**
     * Only the exact string "200000" counts as success; a null code does not.
     */
    val isSuccess get() = "200000" == code
}
