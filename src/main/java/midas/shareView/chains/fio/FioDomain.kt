/*
 * Serializable record of a FIO domain, its expiration and its integer public flag, using
 * snake_case JSON keys.
 */
package midas.shareView.chains.fio

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FioDomain(
    @SerialName("fio_domain")
    var fioDomain: String,
    var expiration: String,
    @SerialName("is_public")
    var isPublic: Int
)
