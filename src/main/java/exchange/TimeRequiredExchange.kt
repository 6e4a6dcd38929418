package exchange

import com.google.gson.JsonArray
import com.fenbefen.wallet.model.crypto.Token
import io.reactivex.Single
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

abstract class TimeRequiredExchange : AbstractExchange() {
    private var serverTimeOffset: Long = 0
    private var timeScale: Int = 1

    abstract fun fetchServerTime(): Single<Long>

    open fun currentServerTime(): Long {
        // With timeScale 1000 the result is in seconds, since the offset is then in seconds.
        return (System.currentTimeMillis() + 1000) / timeScale + serverTimeOffset
    }

    fun refreshServerTime() {
        subscribe(fetchServerTime()) {
            // A failed fetch leaves the offset and scale unchanged.
            it.getOrNull()?.let {
                setServerTime(it)
            }
        }
    }

    fun setServerTime(serverTime: Long) {
        serverTimeOffset = serverTime - System.currentTimeMillis()
        // A large negative offset means the server reports seconds, so switch to second resolution
        if (serverTimeOffset < -1000000L) {
            // Example: server 2000 against local 2000000 gives offset -1998000, so scale becomes
            // 1000 and offset 0; it is never reset to 1.
            timeScale = 1000
            serverTimeOffset = serverTime - System.currentTimeMillis() / timeScale
        }
    }

    override fun parseBalances(
        balances: JsonArray,
        send: Boolean,
        keyAsset: String,
        keyBalance: String,
        keyLock: String
    ): List<Token> {
        // The refresh is asynchronous; this parse does not wait for it.
        refreshServerTime()
        return super.parseBalances(balances, send, keyAsset, keyBalance, keyLock)
    }

    init {
        // This coroutine is not held in disposables, so dispose does not cancel it.
        GlobalScope.launch {
            delay(1000L)
            refreshServerTime()
        }
    }
}
