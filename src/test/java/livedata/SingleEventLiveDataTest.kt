/*
 * Checks that SingleEventLiveData delivers each value only to observers registered before it was
 * set. A late observer gets nothing when it registers, and nothing when its owner drops to CREATED
 * and returns to RESUMED. A removed observer gets nothing at all.
 */
package livedata

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.Observer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SingleEventLiveDataTest {

    /**
     * The registry starts RESUMED, so every observer registered against this owner is active at
     * once.
     */
    private val owner = object : LifecycleOwner {
        val registry = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
        override fun getLifecycle(): Lifecycle = registry
    }

    @Test
    fun eachValueReachesPresentObserversOnceAndLateOnesNever() {
        val event = SingleEventLiveData<String>()
        val first = mutableListOf<String?>()
        event.observe(owner, Observer { first += it })
        event.value = "open"

        val late = mutableListOf<String?>()
        event.observe(owner, Observer { late += it })
        owner.registry.currentState = Lifecycle.State.CREATED
        owner.registry.currentState = Lifecycle.State.RESUMED

        assertEquals(listOf("open"), first)
        assertEquals(emptyList<String?>(), late)

        val plain = Observer<String> { first += it }
        event.observe(owner, plain)
        event.removeObserver(plain)
        event.value = "next"
        // "next" lands in first only once, so the removed plain observer, which appends to the
        // same list, was not called.
        assertEquals(listOf("open", "next"), first)
        assertEquals(listOf("next"), late)
    }
}
