/*
 * Renders nanosecond durations as six-character text and logs task events at fine level as the
 * queue name, the padded message and the task name.
 */
package scheduler

/**
 * Formats a duration given in nanoseconds, right-aligned to six characters.
 */
fun formatDuration(nanos: Long): String {
    val string = when {
        nanos <= -999500000 -> "${(nanos - 500000000) / 1000000000} s "
        nanos <= -999500 -> "${(nanos - 500000) / 1000000} ms"
        nanos <= 0 -> "${(nanos - 500) / 1000} \u00b5s"
        // Adding half a unit before truncating division rounds to the nearest unit, and negative
        // values subtract it instead. The cutoffs switch units before rounding reaches 1000:
        // 999,499 ns gives 999 µs, while 999,500 ns gives 1 ms.
        nanos < 999500 -> "${(nanos + 500) / 1000} \u00b5s"
        nanos < 999500000 -> "${(nanos + 500000) / 1000000} ms"
        else -> "${(nanos + 500000000) / 1000000000} s "
    }
    return String.format("%6s", string)
}

fun logTask(task: Task, queue: TaskQueue, message: String) {
    writeLog(task, queue, message)
}

private fun writeLog(task: Task, queue: TaskQueue, message: String) {
    val logger = Logging.Companion.logger()
    logger.fine(
            "${queue.name} ${"%-22s".format(message)}: ${task.name}")
}
