/*
 * Picks testnet or mainnet parameters from isTestNet() each time it is invoked.
 */
package lisk

import app.chain2.ChainConfig.isTestNet

object NetworkParamSupplier : () -> LskChannel.NetworkParam {
    override fun invoke() = if (isTestNet()) LskChannel.testnet else LskChannel.mainnet
}
