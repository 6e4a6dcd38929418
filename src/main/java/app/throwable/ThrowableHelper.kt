/*
 * Provides overridable hooks for creating a Reporter and for attaching a suppressed exception. The
 * suppressed exception is attached through a reflective lookup of addSuppressed.
 */
package app.throwable

import reporting.DefaultReporter
import reporting.Reporter
import java.lang.reflect.Method

open class ThrowableHelper {
    open fun newReporter(): Reporter {
        return DefaultReporter()
    }

    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        // Does nothing when the lookup found no matching method, because the safe call skips
        // invoke on null.
        SuppressedMethodHolder.addSuppressedMethod?.invoke(cause, exception)
    }

    /**
     * Kotlin runs this object's init on first access, so the reflective lookup happens once and
     * only when first needed.
     */
    private object SuppressedMethodHolder {
        // Looked up by reflection; null when the runtime has no such method.
        val addSuppressedMethod: Method?

        init {
            val methods = Throwable::class.java.methods

            addSuppressedMethod = methods.find { it.name == "addSuppressed"
                    && it.parameterTypes.single() == Throwable::class.java }

            methods.find { it.name == "getSuppressed" }
        }
    }
}
