/*
 * Helpers for displaying exchange transactions. The two formatters join the expected amount, as
 * plain decimal digits with no exponent, to the upper-cased currency code; for example, 1.50 and
 * "btc" give "1.50 BTC". The predicates compare status against fixed names, ignoring case.
 */
package app.jalveno

import midas.service.jalveno.JalvenoTransaction

fun formatPayinAmount(transaction: JalvenoTransaction) =
    String.format("%s %s",
        transaction.amountExpectedFrom.toPlainString(),
        transaction.currencyFrom.toUpperCase())

fun formatPayoutAmount(transaction: JalvenoTransaction) =
    String.format("%s %s",
        transaction.amountExpectedTo.toPlainString(),
        transaction.currencyTo.toUpperCase())

fun JalvenoTransaction.isWaiting() = this.status.equals("waiting", true)

fun JalvenoTransaction.isConfirming() = this.status.equals("confirming", true)

fun JalvenoTransaction.isExchanging() = this.status.equals("exchanging", true)

fun JalvenoTransaction.isSending() = this.status.equals("sending", true)

fun JalvenoTransaction.isFinished() = this.status.equals("finished", true)

/**
 * Waiting and finished do not count as in progress.
 */
fun JalvenoTransaction.isInProgress() = this.isConfirming() || this.isExchanging() || this.isSending()
