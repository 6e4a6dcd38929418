package hint

import androidx.annotation.Keep

/**
 * The hint the server attaches to a lucky-wheel history entry or prize; entries with a non-empty
 * text are grouped by it.
 */
@Keep
data class LuckyHint(
    val text: String? = null,
)
