package app.wallet

interface ChainWallet : TokenWalletApi {

    fun getChainId(): Long
}
