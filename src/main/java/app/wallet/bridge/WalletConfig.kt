package app.wallet.bridge

/**
 * A chain descriptor for the account-based services (EthSigner, BaseTronChainService), and the
 * home of the network choice WalletManager keeps.
 */
abstract class WalletConfig : ChainInfo() {
    enum class Network2 { MainNet, TestNet }
}
