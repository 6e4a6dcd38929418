/*
 * Immutable record of a code and classification tied to a start and end time.
 */
package wallet.model

class ClassifiedRange(
    val code: Int,
    val classification: String,
    val startTime: Long,
    val endTime: Long
) {
}
