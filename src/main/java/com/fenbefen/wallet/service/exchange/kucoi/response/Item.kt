/*
 * Holds one exchange order record that Gson deserializes and toOrder converts into an Order. Gson
 * fills the private string fields by their names. toOrder then parses the numeric strings into
 * BigDecimal and maps the side, status and type values through the helper functions and inline
 * checks.
 */
package com.fenbefen.wallet.service.exchange.kucoi.response

import com.google.gson.annotations.SerializedName

import com.fenbefen.wallet.model.vinex.Order
import com.fenbefen.wallet.model.vinex.Order.OrderSide
import com.fenbefen.wallet.model.vinex.Order.OrderStatus
import com.fenbefen.wallet.model.vinex.Order.OrderType

import java.math.BigDecimal

class Item {
    var id: String? = null
        private set

    private var symbol: String? = null
    private var type: String? = null
    private var side: String? = null
    private var price: String? = null
    private var size: String? = null

    @SerializedName("dealSize")
    private var dealSize: String? = null
    @SerializedName("isActive")
    private var isActive = false
    private var cancelExist = false
    private var createdAt: Long? = null

    /**
     * Only the exact string "sell" maps to SELL; "buy" and any other value give BUY.
     */
    fun toOrderSide(type: String): OrderSide {
        return when (type) {
            "sell" -> OrderSide.SELL
            else -> OrderSide.BUY
        }
    }

    /**
     * An active order counts as OPENED even when cancelExist is also set; otherwise the cancel
     * flag gives CANCELLED, and anything else is FINISHED.
     */
    fun toOrderStatus(opened: Boolean, cancelled: Boolean): OrderStatus = when {
        opened -> OrderStatus.OPENED
        cancelled -> OrderStatus.CANCELLED
        else -> OrderStatus.FINISHED
    }

    fun toOrder(id: String) = Order().also { o ->
        o.idOrder = id
        o.amount = BigDecimal(size!!)
        // Remaining size is size minus dealSize, so "2.5" and "1" give 1.5. A null field here
        // throws, and a non-numeric string throws NumberFormatException.
        o.remain = o.amount.subtract(BigDecimal(dealSize!!))
        o.side = toOrderSide(side!!)
        // Converts milliseconds to seconds by integer division, so 1700000000123 becomes
        // 1700000000.
        o.createdAt = createdAt!! / 1000
        o.price = BigDecimal(price!!)
        o.status = toOrderStatus(isActive, cancelExist)
        // Only "market" gives MARKET; any other value, null included, gives LIMIT.
        o.type = if (type == "market") OrderType.MARKET else OrderType.LIMIT
    }
}
