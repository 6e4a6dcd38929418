/*
 * Exposes a coroutine Job as a ListenableFuture backed by a SettableFuture that complete() fills
 * and that the job's end cancels or fails.
 */
package app.async

import androidx.work.impl.utils.futures.SettableFuture
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job

class JobFuture<R>(
    private val job: Job,
    private val underlying: SettableFuture<R> = SettableFuture.create()
) : ListenableFuture<R> by (underlying) {
    init {
        // Carries the job's cancellation or failure over to the future.
        job.invokeOnCompletion { e ->
            when {
                // Normal job completion demands that complete() ran first, else require throws
                // IllegalArgumentException inside the handler.
                e == null -> require(underlying.isDone)
                e is CancellationException -> underlying.cancel(true)
                else -> underlying.setException(e.cause ?: e)
            }
        }
    }

    fun complete(o: R) {
        underlying.set(o)
    }
}
