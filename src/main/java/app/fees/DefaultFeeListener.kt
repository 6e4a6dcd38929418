package app.fees

import app.chain4.FeeData
import midas.math.fromInt
import java.math.BigInteger

abstract class DefaultFeeListener : BalanceCallback {
    override fun onBalanceLoaded(integer: BigInteger?, e: Throwable?) {}
    override fun onAccountLoaded(data: FeeData?, e: Throwable?) {}
    override fun getAccount(): FeeData = FeeData(fromInt(0))
    /**
     * confirmActive is never invoked here, so a caller awaiting it gets no answer.
     */
    override fun verifyAmount(fee: BigInteger, confirmActive: (Boolean) -> Unit) {}
}
