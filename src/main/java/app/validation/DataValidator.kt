package app.validation

/**
 * Checks the data field of an Ethereum transaction: hex digits in whole bytes, with or without
 * the "0x" prefix. "0x" alone (no data) is valid, the empty string is not.
 */
object DataValidator {
    private val hexBytes = Regex("^(0x)?([0-9a-fA-F]{2})*$")

    fun isValid(data: String): Boolean {
        return data.isNotEmpty() && hexBytes.matches(data)
    }
}
