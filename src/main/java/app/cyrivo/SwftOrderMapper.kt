/*
 * Turns an order that is waiting for a deposit into a PaymentRequest for its deposit token,
 * deposit address and source amount. Otherwise it returns null.
 */
package app.cyrivo

import app.extensions.toWalletToken
import java.math.BigDecimal
import midas.service.swft.SwftOrder
import wallet.model.PaymentRequest

fun SwftOrder.toExchangeItem(): PaymentRequest? {
    if (!isWaitingDeposit) {
        return null
    }

    val token = depositToken?.toWalletToken() ?: return null
    // Strips any parenthesised word group from the symbol, so "USDT(ERC20)" becomes "USDT".
    token.symbol = token.symbol.replace(Regex("""\(\w+\)"""), "")
    val paymentRequest = PaymentRequest(token, depositAddress)
    paymentRequest.amount = BigDecimal(fromCoinAmt)
    return paymentRequest
}
