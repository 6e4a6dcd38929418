/*
 * Holds a quoted swap's amounts, fee, token path and price impact.
 */
package midas.service.amm

import java.math.BigInteger

import midas.base.model.Token

public data class Route(
    val amountIn: BigInteger,
    val amountOut: BigInteger,
    val slippage: Double,
    val fee: BigInteger,
    val isFixedInput: Boolean,
    val path: List<Token>
) {

    /**
     * Bounds are strict: 0.05 still reads "Swap", 0.10 "Swap Anyway".
     */
    public val actionLabel: String
        get() = if (slippage > 0.15) "Price Impact Too High"
        else if (slippage > 0.05) "Swap Anyway"
        else "Swap"
}
