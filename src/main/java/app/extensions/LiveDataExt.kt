/*
 * Observes a LiveData for a lifecycle owner, in extension and plain-function call forms.
 */
package app.extensions

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData

/** Null values are skipped. */
fun <T> LiveData<T>.observeNotNull(owner: LifecycleOwner, observer: (T) -> Unit) {
    observe(owner) { value -> value?.let(observer) }
}

/**
 * Both forms would otherwise compile to the same static JVM signature, so this one needs its own
 * name.
 */
@JvmName("observeNotNullOf")
fun <T> observeNotNull(liveData: LiveData<T>, owner: LifecycleOwner, observer: (T) -> Unit) =
    liveData.observeNotNull(owner, observer)
