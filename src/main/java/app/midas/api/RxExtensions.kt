/*
 * Extensions for RxJava Single that run the upstream work on the IO scheduler and deliver its
 * outcome on the Android main thread. Outcomes reach either a Result callback or a (value, error)
 * callback. subscribeIoMainResult combines the scheduling with subscribeWithResult.
 */
package app.midas.api

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiConsumer
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

/**
 * subscribeOn places the subscription work on io, and observeOn moves the emissions that follow
 * onto the main thread.
 */
fun <T> Single<T>.subscribeIoMain(): Single<T> {
    return this.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
}

fun <T> Single<T>.subscribeIoMainResult(
        completion: (Result<T>) -> Unit
) {
    this.subscribeIoMain().subscribeWithResult(completion)
}

/**
 * The extension above compiles to a static method with this same JVM signature, so a separate JVM
 * name is needed to avoid a clash.
 */
@JvmName("subscribeIoMainResultOf")
fun <T> subscribeIoMainResult(single: Single<T>, completion: (Result<T>) -> Unit) =
    single.subscribeIoMainResult(completion)

fun <T> Single<T>.subscribeWithResult(
        completion: (Result<T>) -> Unit
) {
    // A Single emits once, so completion runs once, with either Result.success or Result.failure.
    this.subscribe(Consumer<T> { onSuccess(completion, it) }, Consumer<Throwable> { onError(completion, it) })
}

fun <T> Single<T>.subscribeWithCallback(
        completion: (T?, Throwable?) -> Unit
) {
    // In the BiConsumer, one of t and throwable is null, depending on whether the Single succeeded
    // or failed.
    this.subscribe(BiConsumer<T, Throwable> { t, throwable -> invokeCallback(completion, t, throwable) })
}

private fun <T> invokeCallback(
        completion: (T?, Throwable?) -> Unit,
        t: T?,
        throwable: Throwable?
) {
    completion.invoke(t, throwable)
}

private fun <T> onSuccess(
        completion: (Result<T>) -> Unit,
        t: T
) {
    completion(Result.success(t))
}

private fun <T> onError(
        completion: (Result<T>) -> Unit,
        throwable: Throwable
) {
    completion(Result.failure(throwable))
}
