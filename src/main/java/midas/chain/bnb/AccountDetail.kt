/*
 * Holds an account record for kotlinx.serialization, mapping the snake_case keys account_number
 * and public_key onto camelCase properties.
 */
package midas.chain.bnb

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still succeeds when a key is absent.
 */
@Serializable
data class AccountDetail(
    @SerialName("account_number")
    var accountNumber: Long = 0L,
    private var address: String? = "",
    private var balances: List<Balance?>? = listOf(),
    @SerialName("public_key")
    private var publicKey: List<Int?>? = listOf(),
    var sequence: Long = 0L
)
