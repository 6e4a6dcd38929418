package scheduler

/**
 * A named queue that [Task]s attach to; the log lines of [logTask] name it.
 */
class TaskQueue(val name: String)
