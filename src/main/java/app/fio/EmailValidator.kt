/*
 * Returns true only for 3–64 character strings matching the alphanumeric-and-hyphen pattern around
 * one @.
 */
package app.fio

fun String.isValidEmail(): Boolean = takeIf { it.isNotEmpty() && it.length in 3..64 }?.let {
    val regex = "^(?:(?=.{3,64}$)[a-zA-Z0-9]{1}(?:(?!-{2,}))[a-zA-Z0-9-]*(?:(?<!-))@[a-zA-Z0-9]{1}(?:(?!-{2,}))[a-zA-Z0-9-]*(?:(?<!-))$)"
    Regex(regex, RegexOption.IGNORE_CASE).find(it) != null
} ?: false
