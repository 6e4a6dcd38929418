/*
 * Sends Ethereum tokens by wrapping the listener-based SendEthereumPresenter in an RxJava Single.
 * The token is converted with toMidasToken and handed to the presenter. The transfer then uses the
 * inherited privateKey and network type. The broadcast outcome is turned into either the
 * transaction hash or an error on the Single.
 */
package app.wallet

import app.config.CoinType
import app.extensions.toMidasToken
import app.fees.DefaultFeeListener
import app.transfer2.SendEthereumPresenter
import app.wallet.bridge.BroadcastResponse
import com.fenbefen.wallet.model.crypto.Token
import io.reactivex.Single
import java.math.BigInteger
import java.util.HashMap

object EthWallet : CoinWallet {

    override val network: CoinType get() = CoinType.ETH

    override fun sendToken(
        token: Token,
        toAddress: String,
        amount: BigInteger,
        fee: BigInteger,
        options: HashMap<String, Any>
    ): Single<String> {
        return Single.create { emitter ->
            val listener = object : DefaultFeeListener() {
                // Both arguments are nullable, so each one is checked on its own rather than
                // assuming exactly one is set.
                override fun onTransactionSent(response: BroadcastResponse?, error: Throwable?) {
                    if (error != null) {
                        emitter.onError(error)
                    }
                    if (response != null) {
                        // On success the Single's value is the broadcast transaction hash, not the
                        // whole response.
                        emitter.onSuccess(response.txHash)
                    }
                }
            }
            // The transfer result arrives through the listener, so the Single ends only when
            // onTransactionSent runs.
            val presenter = SendEthereumPresenter(listener, getNetworkType()).also { it.token = token.toMidasToken() }
            // Nothing is emitted synchronously here, so subscribers wait for the listener.
            presenter.sendToken(amount, toAddress, privateKey, options)
        }
    }

}
