package app.text

object StringUtils {
    fun matches(text: String, other: String, ignoreCase: Boolean): Boolean = text.equals(other, ignoreCase)

    /** A status word as shown to the user: "in_progress" becomes "In progress". */
    fun formatText(text: String): String =
        text.replace('_', ' ').lowercase().replaceFirstChar { it.uppercase() }
}
