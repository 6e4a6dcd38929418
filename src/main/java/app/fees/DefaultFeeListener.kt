/*
 * Gives GasLimitCallback implementers empty handlers, so subclasses override only the callbacks
 * they actually use.
 */
package app.fees

import app.chain4.FeeData
import midas.math.fromInt
import java.math.BigInteger

abstract class DefaultFeeListener : GasLimitCallback {
    override fun onGasLimitEstimated(integer: BigInteger?, e: Throwable?) {}
    override fun onFeeLoaded(data: FeeData?, e: Throwable?) {}
    override fun getFeeData(): FeeData = FeeData(fromInt(0))
    /**
     * Leaves confirmActive uncalled, so a subclass that needs a confirmation state must override
     * this.
     */
    override fun verifyAmount(fee: BigInteger, confirmActive: (Boolean) -> Unit) {}
}
