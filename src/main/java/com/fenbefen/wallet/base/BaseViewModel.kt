/*
 * ViewModel base that runs Singles on the io scheduler and delivers results on the main thread as
 * a (value, error) callback. It keeps subscriptions until onCleared disposes them. Loading and
 * error states are exposed as single-event LiveData. executeAndReportError also routes failures
 * through onError, which posts them to the error event.
 */
package com.fenbefen.wallet.base

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import livedata.SingleEventLiveData as LiveEvent

/**
 * base class for all view model
 */
abstract class BaseViewModel : ViewModel() {

    private val disposables = CompositeDisposable()
    private val loading = LiveEvent<Boolean>()
    private val error = LiveEvent<Throwable>()

    override fun onCleared() {
        super.onCleared()
        // Uses dispose rather than clear, so any subscription added afterwards is disposed at
        // once.
        disposables.dispose()
    }

    /**
     * execute
     */
    protected fun <T> Single<T>.execute(callback: (T?, Throwable?) -> Unit) {
        executeRequest(callback, false)
    }

    private fun <T> notifySuccess(callback: (T?, Throwable?) -> Unit, success: T) {
        callback(success, null)
    }

    fun hideLoading() {
        loading.value = false
    }

    private fun <T> notifyError(
        hasProc: Boolean,
        t: BaseViewModel,
        callback: (T?, Throwable?) -> Unit,
        err: Throwable
    ) {
        // Example: through executeAndReportError, err is first posted to the error event and then
        // callback(null, err) runs; through execute, only the callback runs.
        if (hasProc) {
            t.onError(err)
        }
        callback(null, err)
    }

    /**
     * execute with error handle
     */
    protected fun <T> Single<T>.executeAndReportError(callback: (T?, Throwable?) -> Unit) {
        executeRequest(callback, true)
    }

    protected fun <T> Single<T>.executeRequest(
        callback: (T?, Throwable?) -> Unit,
        hasProc: Boolean
    ) {
        // Results are observed on the main thread, so onError and the LiveData setter it reaches
        // run there, as setValue requires.
        val disposable = subscribeOn(
            Schedulers.io()
        )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ success: T ->
                notifySuccess(
                    callback,
                    success
                )
            }) { err: Throwable ->
                notifyError(
                    hasProc,
                    this@BaseViewModel,
                    callback,
                    err
                )
            }
        disposables.add(disposable)
    }

    /**
     * error
     */
    open fun onError(err: Throwable) {
        error.value = err
    }

    fun getError(): LiveEvent<Throwable> {
        return error
    }

    fun getLoading(): LiveEvent<Boolean> {
        return loading
    }

    /**
     * Uses setValue, so call it from the main thread only.
     */
    fun showLoading() {
        loading.value = true
    }

    open fun observeLoading(lifecycleOwner: LifecycleOwner) {
        loading.removeObservers(lifecycleOwner)
    }
}
