/*
 * Carries a transaction hash and a message that defaults to empty.
 */
package app.wallet.bridge

data class BroadcastResponse(val txHash: String, val message: String = "")
