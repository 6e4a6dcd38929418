/*
 * Serializable record of a chain and token public address, read from snake_case keys; only
 * publicAddress can be reassigned.
 */
package midas.shareView.chains.fio

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TokenPublicAddress(
    @SerialName("chain_code")
    val chainCode: String,
    @SerialName("token_code")
    val tokenCode: String,
    @SerialName("public_address")
    var publicAddress: String
)
