/*
 * Checks that BaseViewModel's loading and error LiveData each deliver an event once to an
 * observer. It also checks that executeAndReportError passes a failure both to the error stream
 * and to its callback. The Rx io and main schedulers are replaced by trampoline, so the failing
 * Single runs synchronously inside load and the asserts need no waiting.
 */
package com.fenbefen.wallet.base

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.Observer
import io.reactivex.Single
import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BaseViewModelTest {

    private class FailingModel : BaseViewModel() {
        val callbacks = mutableListOf<Throwable?>()
        /**
         * Single.error fails at once, and the callback stores every error it is given.
         */
        fun load(error: Throwable) = Single.error<Int>(error).executeAndReportError { _, err -> callbacks += err }
    }

    /**
     * The owner is already RESUMED, so observers are active as soon as they are added.
     */
    private val owner = object : LifecycleOwner {
        val registry = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
        override fun getLifecycle(): Lifecycle = registry
    }

    @Before
    fun setUp() {
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        RxAndroidPlugins.setMainThreadSchedulerHandler { Schedulers.trampoline() }
    }

    @After
    fun tearDown() {
        // Resets the scheduler hooks so later tests get the normal schedulers.
        RxJavaPlugins.reset()
        RxAndroidPlugins.reset()
    }

    @Test
    fun loadingAndErrorEventsReachTheObserverOnce() {
        val model = FailingModel()
        val loading = mutableListOf<Boolean?>()
        val errors = mutableListOf<Throwable?>()
        model.getLoading().observe(owner, Observer { loading += it })
        model.getError().observe(owner, Observer { errors += it })

        val failure = IllegalStateException("offline")
        model.showLoading()
        model.load(failure)
        model.hideLoading()
        // Coming back to the foreground does not replay the events.
        owner.registry.currentState = Lifecycle.State.CREATED
        owner.registry.currentState = Lifecycle.State.RESUMED

        // showLoading gives true and hideLoading gives false, each once.
        assertEquals(listOf(true, false), loading)
        assertEquals(listOf<Throwable?>(failure), errors)
        assertEquals(listOf<Throwable?>(failure), model.callbacks)
    }
}
