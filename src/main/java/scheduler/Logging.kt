package scheduler

import java.util.logging.Logger

/**
 * The logger the task log lines go to.
 */
class Logging {
    companion object {
        fun logger(): Logger = Logger.getLogger(TaskQueue::class.java.name)
    }
}
