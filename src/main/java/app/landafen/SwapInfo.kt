/*
 * Holds the amounts, fee, admin address and refresh time of a swap.
 */
package app.landafen

data class SwapInfo(
    val isFrom: Boolean,
    var fee: String,
    var received: String,
    var baseAmount: String,
    var quoteAmount: String,
    var adminAddress: String,
    var timeRefresh: Long
)
