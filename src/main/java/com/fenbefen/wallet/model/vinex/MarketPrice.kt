/*
 * Holds one price level of a market: its price, its quantity and whether it is on the buy side,
 * with a total derived from the two. Display helpers format price and quantity using the priority
 * of the given market's tokens. The nested DiffCallback lets a RecyclerView match entries by
 * market and rebind when any field changes.
 */
package com.fenbefen.wallet.model.vinex

import com.google.gson.annotations.SerializedName
import androidx.recyclerview.widget.DiffUtil
import app.extensions.formatWithUnit
import java.math.BigDecimal

class MarketPrice(
        @SerializedName("market") val market: String = "",
        @SerializedName("price") var price: BigDecimal = BigDecimal.ZERO,
        @SerializedName("quantity") var quantity: BigDecimal = BigDecimal.ZERO,
        var isBuy: Boolean = true
) {
    /**
     * Recomputed on each read, so it follows later changes to price or quantity; for example, 2.5
     * × 4 gives 10.0, with a scale equal to the sum of both scales.
     */
    val total: BigDecimal
        get() = price * quantity

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is MarketPrice) return false

        if (market != other.market) return false
        if (price != other.price) return false
        if (quantity != other.quantity) return false
        if (isBuy != other.isBuy) return false

        return true
    }

    override fun hashCode(): Int {
        var result = market.hashCode()
        result = 31 * result + price.hashCode()
        result = 31 * result + quantity.hashCode()
        result = 31 * result + (if (isBuy) 1 else 0)
        return result
    }

    override fun toString(): String {
        return "MarketPrice(market=$market, price=$price, quantity=$quantity, isBuy=$isBuy)"
    }

    /**
     * Shows -- only when price equals BigDecimal.ZERO, including scale. Otherwise it formats price
     * with tokenFrom's priority, passing null when that token is missing.
     */
    fun formatPrice(market: Market): String = if (price == BigDecimal.ZERO) "--" else price.formatWithUnit(priority = market.tokenFrom?.priority)
    /**
     * Same rule as formatPrice, but for quantity, using tokenTo's priority.
     */
    fun formatQuantity(market: Market): String = if (quantity == BigDecimal.ZERO) "--" else quantity.formatWithUnit(priority = market.tokenTo?.priority)

    /**
     * areItemsTheSame matches entries by market string and areContentsTheSame uses the full
     * equals. As a result, a changed price, quantity or side in the same market counts as a
     * content change.
     */
    class DiffCallback : DiffUtil.ItemCallback<MarketPrice>() {
        override fun areContentsTheSame(oldItem: MarketPrice, newItem: MarketPrice): Boolean {
            return oldItem == newItem
        }

        override fun areItemsTheSame(
                oldItem: MarketPrice,
                newItem: MarketPrice
        ): Boolean {
            return oldItem.market == newItem.market
        }

    }
}
