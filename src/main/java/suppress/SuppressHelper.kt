/*
 * Implements ThrowableHelper's hook by attaching exception to cause as suppressed.
 */
package suppress

import app.throwable.ThrowableHelper

open class SuppressHelper : ThrowableHelper() {
    override fun addSuppressed(cause: Throwable, exception: Throwable) {
        cause.addSuppressed(exception)
    }
}
