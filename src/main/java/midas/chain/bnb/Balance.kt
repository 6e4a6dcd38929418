/*
 * Holds one symbol's free, frozen and locked amounts as nullable strings for
 * kotlinx.serialization.
 */
package midas.chain.bnb

import kotlinx.serialization.Serializable

@Serializable
data class Balance(
    private var free: String? = "",
    private var frozen: String? = "",
    private var locked: String? = "",
    private var symbol: String? = ""
)
