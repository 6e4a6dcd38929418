/*
 * Offers NEO gas operations on the shared wallet state: claiming gas with the private key and
 * reading unclaimed gas for the address. Each runs the channel call as a single in a new MainScope
 * and maps its Result to the completion, passing either a value or an error.
 */
package app.wallet

import app.midas.api.subscribeIoMainResult as subscribeIo
import app.config.CoinType
import app.extensions.rxSingle
import java.math.BigDecimal
import kotlinx.coroutines.MainScope
import midas.chain.neo.NeoChannel

object NeoWallet : TokenWalletApi {
    private fun channelOf() = channel as NeoChannel

    override val network: CoinType
        get() = CoinType.NEO

    fun claimGas(
        statusHandler: (message: String) -> Unit,
        completion: (gass: String?, error: Throwable?) -> Unit
    ) {
        // Gives up after 90 seconds.
        MainScope().rxSingle(90000L) {
            channelOf().claimGas(privateKey, statusHandler)
        }.subscribeIo { it: Result<String> ->
            val error: Throwable? = it.exceptionOrNull()
            if (error != null) {
                completion.invoke(null, error)
            }
            it.onSuccess {
                completion.invoke(it, null)
            }
        }
    }

    fun getUnclaimedGas(completion: (gas: String?, error: Throwable?) -> Unit) {
        MainScope().rxSingle {
            channelOf().getUnClaimedGas(address)
        }.subscribeIo { it: Result<BigDecimal> ->
            val error: Throwable? = it.exceptionOrNull()
            if (error != null) {
                completion.invoke(null, error)
            }
            it.onSuccess {
                // toPlainString avoids scientific notation, so 1E+1 is reported as 10.
                completion.invoke(it.toPlainString(), null)
            }
        }
    }
}
