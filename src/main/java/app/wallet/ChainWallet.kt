/*
 * Adds a numeric chain id to the token wallet API contract.
 */
package app.wallet

interface ChainWallet : TokenWalletApi {

    val chainId: Long
}
