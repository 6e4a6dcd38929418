package language

/**
 * The languages the app offers; the name is the saved language tag (LocaleContextWrapper), the
 * label what the language drop-down shows.
 */
enum class AppLanguage(private val label: String) {
    EN("English"),
    VI("Tiếng Việt");

    override fun toString(): String = label
}
