package reporting

/**
 * What [app.throwable.ThrowableHelper.newReporter] hands out.
 */
interface Reporter

/**
 * The reporter a [app.throwable.ThrowableHelper] makes unless a subclass gives another.
 */
class DefaultReporter : Reporter
