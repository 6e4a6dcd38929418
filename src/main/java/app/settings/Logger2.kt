package app.settings

object Logger2 {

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
