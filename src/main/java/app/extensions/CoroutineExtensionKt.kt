package app.extensions

import android.os.Looper
import io.reactivex.Single
import io.reactivex.SingleEmitter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * Runs [function] in [coroutineScope] after [timeoutInMillis], cancelling any run still pending.
 */
fun debounce(
  timeoutInMillis: Long = 300L,
  coroutineScope: CoroutineScope = MainScope(),
  function: () -> Unit
): () -> Unit {
  var job: Job? = null

  return {
    job?.cancel()
    job = coroutineScope.launch { delay(timeoutInMillis); function() }
  }
}

/**
 * Runs [function] with the latest argument in [coroutineScope] after [timeoutInMillis],
 * cancelling any run still pending.
 */
fun <T> debounce(
  timeoutInMillis: Long = 300L,
  coroutineScope: CoroutineScope = MainScope(),
  function: (T) -> Unit
): (T) -> Unit {
  var job: Job? = null

  return { param: T ->
    job?.cancel()
    job = coroutineScope.launch { delay(timeoutInMillis); function(param) }
  }
}

fun isMainThread(): Boolean {
  return (Thread.currentThread().id == Looper.getMainLooper().thread.id)
}

/**
 * Builds a Single from a suspend block launched in this scope.
 */
fun <T : Any> CoroutineScope.rx(timeoutInMillis: Long = 30000L, block: suspend CoroutineScope.() -> T): Single<T> =
  Single.create { emit -> launchEmit(this, timeoutInMillis, block, emit) }

private fun <T : Any> launchEmit(
  scope: CoroutineScope,
  timeoutInMillis: Long,
  block: suspend CoroutineScope.() -> T,
  emit: SingleEmitter<T>) {
  scope.launch {
    try {
      withTimeout(timeoutInMillis) {
        block()?.let { emit.onSuccess(it) } ?: emit.onError(NullPointerException("Require not null"))
      }
    } catch (ex: Exception) {
      emit.onError(ex)
    }
  }
}
