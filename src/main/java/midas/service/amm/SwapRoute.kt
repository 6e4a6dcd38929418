package midas.service.amm

import midas.base.model.Token
import java.math.BigInteger

/**
 * The best quote found by [AutoMarketMaker.getRoute]: amounts in raw token units, the price impact
 * (slippage) and the liquidity fee taken on the input, and the token path the swap goes through.
 */
data class SwapRoute(
    val amountIn: BigInteger,
    val amountOut: BigInteger,
    val slippage: Double,
    val liquidityFee: BigInteger,
    val isFixedInput: Boolean,
    val path: List<Token>,
) {
    // A price impact of 5% or more asks the user to confirm the swap anyway.
    val label: String
        get() = if (slippage >= 0.05) "Swap Anyway" else "Swap"
}
