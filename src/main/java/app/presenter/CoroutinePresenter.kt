package app.presenter

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

open class CoroutinePresenter(): CoroutineScope {
    /**
     * Consumes exceptions that occur within coroutines
     */
    private var onError: ((Throwable) -> Unit)? = null;
    private val mainDispatcher = Dispatchers.Main;
    private val job = SupervisorJob();
    override val coroutineContext: CoroutineContext
        get() = mainDispatcher + job;

    open fun cancelTasks() {
        job.cancel();
    }

    /**
     * Runs `task` on the main dispatcher and sends any exception except cancellation to `onError`.
     */
    fun performTask(task: suspend () -> Unit, onError: (Throwable) -> Unit) {
        this.onError = onError;
        launch {
            try {
                task();
            }
            catch(ex: Exception) {
                // Cancellation is rethrown so that `cancelTasks` stops the coroutine instead of
                // reporting it as an error.
                if (ex is CancellationException) throw ex;
                onError(ex);
            }
            // The stored handler is cleared once the task finishes or its error has been handled.
            this@CoroutinePresenter.onError = null;
        }
    }
}
