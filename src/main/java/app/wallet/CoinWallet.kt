package app.wallet

/**
 * Wallet interface that adds no members of its own to [TokenWalletApi].
 */
interface CoinWallet : TokenWalletApi
