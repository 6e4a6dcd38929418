/*
 * Sends transfers through a TestnetWallet channel built from the given chain config.
 */
package app.endpoints

class DefaultWallet(chain: BtcChainConfig) : BaseChainWallet(
    TestnetWallet(chain)
)
