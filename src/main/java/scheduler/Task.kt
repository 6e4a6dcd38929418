package scheduler

/**
 * A named unit of work that belongs to at most one [TaskQueue].
 */
abstract class Task(
        val name: String,
        val daemon: Boolean = true) {

    var queue: TaskQueue? = null
        private set

    var scheduledTime: Long = -1L

    fun attachQueue(queue: TaskQueue) {
        // Attaching the same queue again is a no-op.
        if (this.queue === queue) return
        // A different queue throws IllegalStateException, and nothing here ever clears the queue.
        check(this.queue == null) { "task is in multiple queues" }
        this.queue = queue
    }

    abstract fun computeDelay(): Long

    override fun toString(): String {
        return name
    }
}
