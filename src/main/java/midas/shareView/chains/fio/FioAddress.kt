/*
 * Serializable record of a FIO address and its expiration, using snake_case JSON keys.
 */
package midas.shareView.chains.fio

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FioAddress(
    @SerialName("fio_address")
    var fioAddress: String,
    var expiration: String
)
