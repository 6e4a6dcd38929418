// Stand-in for com.trustwallet.walletconnect (wallet-connect-kotlin): the description a peer
// (dApp or wallet) gives of itself.
package com.trustwallet.walletconnect.models

data class WCPeerMeta(
    val name: String,
    val url: String,
    val description: String? = null,
    val icons: List<String> = listOf("")
)
