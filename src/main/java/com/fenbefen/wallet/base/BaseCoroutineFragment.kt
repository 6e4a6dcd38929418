/*
 * Base dialog fragment shown in a floating dialog style that inflates the subclass layout and
 * calls initViews once the view exists. It is a CoroutineScope on the main dispatcher. It collects
 * RxJava subscriptions made through subscribeResult, which turns each Single outcome into a Kotlin
 * Result. onDestroyView clears those subscriptions and cancels the job.
 */
package com.fenbefen.wallet.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.fenbefen.wallet.android.R
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import app.midas.api.subscribeIoMain
import kotlin.coroutines.CoroutineContext

abstract class BaseCoroutineFragment : DialogFragment(), CoroutineScope {
    private val job = SupervisorJob()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    private val disposables = CompositeDisposable()

    /**
     * Stored so that a value set before the dialog exists is applied in onCreateView; it defaults
     * to false.
     */
    private var cancelableOnTouchOutside: Boolean = false

    abstract fun getLayoutId(): Int

    abstract fun initViews()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style must be set in onCreate, before the dialog is built.
        setStyle(
            STYLE_NORMAL,
            R.style.MyTheme_FloatingDialog
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        dialog?.setCanceledOnTouchOutside(cancelableOnTouchOutside)
        // attachToRoot is false because the fragment attaches the returned view itself.
        return inflater.inflate(getLayoutId(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
    }

    fun <T> Single<T>.subscribeResult(
        completion: (Result<T>) -> Unit
    ) {
        disposables.add(subscribeIoMain()
            .subscribe { res, error ->
                onSingleResult(completion, res, error)
            })
    }

    /** The same subscription for callers that pass the Single as an argument. */
    @JvmName("subscribeResultOf") // the extension above already has the JVM signature (Single, Function1)
    fun <T> subscribeResult(single: Single<T>, completion: (Result<T>) -> Unit) =
        single.subscribeResult(completion)

    fun setCancelableOnTouchOutside(cancel: Boolean) {
        cancelableOnTouchOutside = cancel
        if (null != dialog) {
            dialog!!.setCanceledOnTouchOutside(cancel)
        }
    }

    override fun onDestroyView() {
        disposables.clear()
        // A cancelled job stays cancelled, so coroutines launched in this scope after this point
        // do not run.
        coroutineContext.cancel()
        super.onDestroyView()
    }

    companion object {
        private fun <T> onSingleResult(
            completion: (Result<T>) -> Unit,
            res: T?,
            error: Throwable?
        ) {
            // A Single never emits null, so the BiConsumer gets exactly one non-null argument.
            // Completion therefore runs once, with either a success or a failure.
            res?.let(fun(success: T) {
                completion(Result.success(success))
            })

            error?.let(fun(err: Throwable) {
                completion(Result.failure(err))
            })
        }
    }
}
