/*
 * Every log call here does nothing, and the messages are discarded.
 */
package app.settings

object Logger {

    @Suppress("UNUSED_PARAMETER")
    fun logDebug(log: String) {
    }

    @Suppress("UNUSED_PARAMETER")
    fun logInfo(log: String) {
    }

    @Suppress("UNUSED_PARAMETER")
    fun logError(log: String) {
    }
}
