/*
 * Tracks the Factom EC balance for the current key in LiveData. It keeps a plain cached copy so
 * local decrements can work without reading LiveData. A refresh fetches the balance from the
 * Factom channel and stores it through EcBalanceCallback. A missing key resets the balance to
 * zero. All writes lock on the FctWallet object, so refreshes and decrements don't interleave.
 */
package app.wallet

import androidx.lifecycle.MutableLiveData
import app.chain3.FactomChannel
import app.config.CoinType
import app.extensions.rxSingle
import app.midas.api.subscribeIoMainResult
import java.math.BigInteger
import kotlinx.coroutines.MainScope

object FctWallet : TokenWalletApi {

    private val ecBalance = MutableLiveData<BigInteger>()

    // Latest balance, updated together with ecBalance so decrements never read a stale value.
    private var cachedEcBalance: BigInteger? = null

    val ecBalanceLiveData: MutableLiveData<BigInteger> get() = ecBalance

    fun refreshEcBalance() {
        // An empty key means there is no account to query, so the balance is set to zero instead
        // of making a channel call.
        if (privateKey.isNotEmpty()) {
            MainScope().rxSingle {
                (channel as FactomChannel).getEcBalance(privateKey)
            }.subscribeIoMainResult(EcBalanceCallback)
        } else {
            synchronized(this) {
                cachedEcBalance = BigInteger.ZERO
                // Setting value, unlike postValue, updates observers right away and must run on
                // the main thread.
                ecBalance.value = BigInteger.ZERO
            }
        }
    }

    // Lowers the cached balance by one while it is positive.
    fun decrementEcBalance() {
        synchronized(this) {
            // A cached value of 3 becomes 2. A null or zero cache returns early, so the balance
            // never goes below zero.
            val balance = cachedEcBalance?.takeIf { it > BigInteger.ZERO } ?: return
            val lowered = balance.subtract(BigInteger.ONE)
            cachedEcBalance = lowered
            // postValue lets this be called from any thread.
            ecBalance.postValue(lowered)
        }
    }

    private object EcBalanceCallback : (Result<BigInteger>) -> Unit {
        override fun invoke(result: Result<BigInteger>) {
            // A failed fetch is ignored, so the previous cached and live balance stay as they
            // were.
            if (result.isSuccess) {
                val balance = result.getOrThrow()
                // This takes the same monitor as refreshEcBalance and decrementEcBalance, since
                // the object is FctWallet itself.
                synchronized(FctWallet) {
                    cachedEcBalance = balance
                    ecBalance.value = balance
                }
            }
        }
    }

    override val network: CoinType get() = CoinType.FCT

}
