package app.extensions

import io.reactivex.Single
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * Runs [block] in this scope when subscribed and emits its result. A null result, an exception or
 * running past [timeoutInMillis] ends the Single with an error; disposing cancels the block.
 */
fun <T> CoroutineScope.rxSingle(
    timeoutInMillis: Long = 30000L,
    block: suspend CoroutineScope.() -> T
): Single<T> = Single.create<T> { emitter ->
    val job = launch {
        try {
            val result = withTimeout(timeoutInMillis) { block() }
            if (result != null) emitter.onSuccess(result)
            else emitter.tryOnError(NullPointerException("Require not null"))
        } catch (ex: Exception) {
            emitter.tryOnError(ex)
        }
    }
    emitter.setCancellable { job.cancel() }
}

fun <T> rxSingle(scope: CoroutineScope, block: suspend CoroutineScope.() -> T): Single<T> =
    scope.rxSingle(block = block)

fun <T : Any> CoroutineScope.launchAsync(block: suspend CoroutineScope.() -> T): Single<T> = rx(block = block)
