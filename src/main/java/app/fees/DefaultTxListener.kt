/*
 * Gives WalletCallback implementers an empty send handler and a fee built from zero, so subclasses
 * override only what they use.
 */
package app.fees

import app.chain4.FeeData
import app.wallet.bridge.BroadcastResponse
import midas.math.fromInt
import java.math.BigInteger

abstract class DefaultTxListener : WalletCallback {
    override fun onTransactionSent(response: BroadcastResponse?, e: Throwable?) {}
    override fun getFeeData(): FeeData = FeeData(fromInt(0))
    override fun verifyAmount(fee: BigInteger, confirmActive: (Boolean) -> Unit) {}
}
