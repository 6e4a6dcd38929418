/*
 * Generic envelope for exchange replies that carries a status code, a message and typed data.
 */
package com.fenbefen.wallet.service.exchange.kucoi.response

import com.google.gson.annotations.SerializedName

class KucoinResponse<R>(
    @SerializedName("code")
    var code: String? = null,
    @SerializedName("msg")
    var msg: String? = null,
    @SerializedName("data")
    val data: R? = null
) {
    /**
     * Only the exact string "200000" counts as success, and a null code gives false.
     */
    val isSuccess get() = "200000" == code
}
