/*
 * Describes a lending order shown in a RecyclerView list, with display text for amount and
 * interest and a DiffUtil callback for list updates.
 */
package com.fenbefen.wallet.model.vinex

import androidx.recyclerview.widget.DiffUtil
import app.extensions.formatWithUnit
import java.math.BigDecimal

data class OrderLending(
    val id: Int = 0,
    val symbol: String = "",
    val type: Int = 0,
    val interest: BigDecimal = BigDecimal.ZERO,
    val amount: BigDecimal = BigDecimal.ZERO,
    val term: Int = 0,
    val status: Int = 0
) {

    /**
     * Shows -- for a ZERO amount, otherwise the amount formatted to at most 8 decimals.
     */
    fun getFormattedAmount(order: OrderLending) =
        if (amount == BigDecimal.ZERO) {
            "--"
        } else {
            format(
                amount
            )
        }

    fun getFormattedInterest(order: OrderLending) =
        if (interest == BigDecimal.ZERO) {
            "--"
        } else {
            format(
                interest
            )
        }

    fun format(rs: BigDecimal): String {
        return rs.formatWithUnit(maxDecimal = 8)
    }

    /**
     * Multiplies amount by interest, e.g. 100 × 0.05 = 5.00.
     */
    val totalInterest: BigDecimal
        get() = amount.multiply(interest)

    class DiffCallback : DiffUtil.ItemCallback<OrderLending>() {
        // Rows are matched by symbol, so two orders with the same symbol count as the same row;
        // contents are compared across all fields through data-class equality.
        override fun areItemsTheSame(oldItem: OrderLending, newItem: OrderLending): Boolean {
            return oldItem.symbol == newItem.symbol
        }

        override fun areContentsTheSame(oldItem: OrderLending, newItem: OrderLending): Boolean {
            return oldItem == newItem
        }
    }
}
