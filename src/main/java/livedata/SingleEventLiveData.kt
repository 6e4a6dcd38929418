package livedata

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

/**
 * A [MutableLiveData] that delivers each value set on it only once to each observer.
 *
 * Observers that subscribe after a value was set do not receive that value.
 */
class SingleEventLiveData<T> : MutableLiveData<T>() {
    /**
     * One wrapper is kept per observe call, and setValue flags every one of them as pending.
     */
    private val observers = ArrayList<ObserverWrapper<T>>()

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        // Observe through a wrapper that tracks whether a value is pending.
        val observerWrapper = ObserverWrapper(observer)
        observers.add(observerWrapper)

        super.observe(owner, observerWrapper)
    }

    override fun removeObserver(observer: Observer<in T>) {
        // A wrapper passed in came from observe and is removed directly. A plain observer is
        // looked up below.
        if (observers.remove(observer as? ObserverWrapper<T>)) {
            super.removeObserver(observer)
            return
        }
        // Find the wrapper around a plain observer.
        val iter = observers.iterator()
        while (iter.hasNext()) {
            val observerWrapper = iter.next()

            if (observerWrapper.getObserver() == observer) {
                iter.remove()
                super.removeObserver(observerWrapper)

                break
            }
        }
    }

    /**
     * Flags are set before dispatch, so only observers present now receive this value. Later
     * subscribers start unflagged and skip the value replayed on subscription.
     */
    override fun setValue(t: T?) {
        for (observer in observers) {
            observer.markPending()
        }

        super.setValue(t)
    }

    private class ObserverWrapper<T>(private val observer: Observer<in T>) : Observer<T> {
        private var pending = false

        override fun onChanged(t: T?) {
            // Clearing the flag drops redeliveries of the same value, such as when the owner
            // starts again.
            if (pending) {
                pending = false
                observer.onChanged(t)
            }
        }

        fun getObserver(): Observer<in T> {
            return observer
        }

        fun markPending() {
            pending = true
        }
    }
}
