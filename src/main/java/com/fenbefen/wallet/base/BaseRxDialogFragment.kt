/*
 * Fragment base that is a main-dispatcher CoroutineScope and keeps RxJava subscriptions in a
 * CompositeDisposable. subscribeResult maps a Single's outcome to a Kotlin Result, stores the
 * subscription and returns it so a caller can dispose it early. onDestroyView clears them all and
 * cancels the job.
 */
package com.fenbefen.wallet.base

import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import app.midas.api.subscribeIoMain
import kotlin.coroutines.CoroutineContext

abstract class BaseRxDialogFragment : BaseFragment(), CoroutineScope {
    @get:JvmName("disposableSet") protected val disposables = CompositeDisposable() // JVM getter apart from getDisposables()

    private val job = SupervisorJob()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    fun <T> Single<T>.subscribeResult(completion: (Result<T>) -> Unit): Disposable {
        val result = subscribeIoMain()
            .subscribe({ res, error ->
                onSingleResult(completion, res, error)
            })
        disposables.add(result)
        return result
    }

    /** The same subscription for callers that pass the Single as an argument. */
    @JvmName("subscribeResultOf") // the extension above already has the JVM signature (Single, Function1)
    fun <T> subscribeResult(single: Single<T>, completion: (Result<T>) -> Unit): Disposable =
        single.subscribeResult(completion)

    protected fun getDisposables(): CompositeDisposable {
        return disposables
    }

    /**
     * clear disposes the current subscriptions but leaves the set usable for later ones. After the
     * job is cancelled, coroutines launched later in this scope do not run.
     */
    override fun onDestroyView() {
        disposables.clear()
        coroutineContext.cancel()
        super.onDestroyView()
    }

    companion object {
        private fun <T> onSingleResult(
            completion: (Result<T>) -> Unit,
            res: T?,
            error: Throwable?
        ) {
            // Only one of res and error is non-null per emission, so completion runs once.
            res?.let {
                completion(Result.success(it))
            }

            error?.let {
                completion(Result.failure(it))
            }
        }
    }
}
