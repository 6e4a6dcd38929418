package app.extensions

import android.widget.EditText
import androidx.core.widget.doAfterTextChanged
import androidx.core.widget.doOnTextChanged
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

/**
 * Calls [listener] after each text change made while this field has focus, so text set from code
 * (for example on the other field of a conversion pair) does not echo back. With [aggressive] it
 * also runs whenever the field gains or loses focus, so checks show before anything is typed;
 * any focus listener already set keeps running first.
 */
fun EditText.addFocusAwareChangeListener(aggressive: Boolean = false, listener: (EditText) -> Unit) {
    doAfterTextChanged { if (isFocused) listener(this) }
    if (aggressive) {
        val previous = onFocusChangeListener
        setOnFocusChangeListener { view, hasFocus ->
            previous?.onFocusChange(view, hasFocus)
            listener(this)
        }
    }
}

fun EditText.afterTextChanged(action: (String) -> Unit) {
    doAfterTextChanged { action(it?.toString().orEmpty()) }
}

fun EditText.onTextChanged(listener: (EditText) -> Unit) {
    doOnTextChanged { _, _, _, _ -> listener(this) }
}

/**
 * Emits the text once typing has paused for [timeoutMillis], on the main thread. Text set from
 * code is emitted too. Disposing removes the watcher.
 */
fun EditText.debouncedTextChanges(timeoutMillis: Long): Observable<String> =
    Observable.create<String> { emitter ->
        val watcher = doAfterTextChanged { emitter.onNext(it?.toString().orEmpty()) }
        emitter.setCancellable { removeTextChangedListener(watcher) }
    }
        .debounce(timeoutMillis, TimeUnit.MILLISECONDS)
        .observeOn(AndroidSchedulers.mainThread())

@JvmName("debouncedTextChangesOf")
fun debouncedTextChanges(editText: EditText, timeoutMillis: Long): Observable<String> =
    editText.debouncedTextChanges(timeoutMillis)
