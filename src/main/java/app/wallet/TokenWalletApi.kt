/*
 * Wraps a token transfer in a Single that emits the resulting transaction hash. Transfer
 * parameters are built synchronously from the wallet's private key, then sent inside a coroutine
 * whose failures reach the same emitter.
 */
package app.wallet

import app.extensions.toMidasToken
import com.fenbefen.wallet.model.crypto.Token
import io.reactivex.Single
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.math.BigInteger
import java.util.HashMap

interface TokenWalletApi: NetworkWallet {

    fun sendToken(
        token: Token,
        toAddress: String,
        amount: BigInteger,
        fee: BigInteger,
        options: HashMap<String, Any> = HashMap()
    ) : Single<String> = Single.create<String> { emitter ->
        if (privateKey.isEmpty()) {
            // An empty private key fails the Single before any parameters are built or sent.
            emitter.onError(Exception("Not found wallet to send"))
            return@create
        }

        val respPrepared = keyService.buildTransferParams(
            privateKey, token.toMidasToken(), toAddress, amount.toString(), fee.toString(), options
        )

        // tryOnError keeps an exception raised after disposal from going to the global RxJava
        // error handler.
        val handler = CoroutineExceptionHandler { _, throwable ->
            emitter.tryOnError(throwable)
        }

        GlobalScope.launch(handler, CoroutineStart.DEFAULT) {
            val resp = keyService.send(privateKey, respPrepared)
            emitter.onSuccess(resp.result.txHash)
        }
    }

}
