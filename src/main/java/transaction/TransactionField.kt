/*
 * Holds one label and value pair as plain strings.
 */
package transaction

data class TransactionField(
    val label: String,
    val value: String
)
