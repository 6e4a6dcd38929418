package app.logging

/** How much of each HTTP exchange LoggingInterceptor writes to the log. */
enum class LogLevel {
    /** Nothing is logged. */
    NONE,

    /** The request line, then the response code, URL and duration. */
    BASIC
}
