// Stand-in for com.trustwallet.walletconnect (wallet-connect-kotlin): the Ethereum requests a
// dApp sends (eth_sign, personal_sign, eth_signTypedData; eth_sendTransaction).
package com.trustwallet.walletconnect.models.ethereum

data class WCEthereumSignMessage(val raw: List<String>, val type: WCSignType) {
    enum class WCSignType { MESSAGE, PERSONAL_MESSAGE, TYPED_MESSAGE }

    /** personal_sign sends [data, address]; eth_sign and eth_signTypedData send [address, data]. */
    val data: String
        get() = if (type == WCSignType.PERSONAL_MESSAGE) raw[0] else raw[1]
}

data class WCEthereumTransaction(
    val from: String,
    val to: String?,
    val nonce: String?,
    val gasPrice: String?,
    val gas: String?,
    val gasLimit: String?,
    val value: String?,
    val data: String
)
