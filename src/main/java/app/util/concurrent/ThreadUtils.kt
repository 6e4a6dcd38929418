/*
 * Creates a Thread running block, applies each option only when given, and starts it unless start
 * is false, returning it either way.
 */
@file:JvmName("ThreadUtils")

package app.util.concurrent

fun startThread(
    start: Boolean = true,
    daemon: Boolean = false,
    loader: ClassLoader? = null,
    name: String? = null,
    priority: Int = -1,
    block: () -> Unit
): Thread {
    val thread = object : Thread() {
        override fun run() = block()
    }

    if (daemon) {
        thread.isDaemon = true
    }

    if (priority > 0) {
        thread.priority = priority
    }

    if (name != null) {
        thread.name = name
    }

    if (loader != null) {
        thread.contextClassLoader = loader
    }

    // Starting comes last because setting isDaemon on a running thread throws.
    if (start) {
        thread.start()
    }

    return thread
}
