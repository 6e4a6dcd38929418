/*
 * Supplies constant network parameters and address and change index values to BitcoinLikeWallet
 * through overridden properties, and passes the given config on to the superclass unchanged.
 */
package midas.chain.config

import app.endpoints.BitcoinLikeWallet
import app.endpoints.NetworkWallet

class VetChainSettings(chain: LtcChainConfig) : BitcoinLikeWallet(chain) {
    private val addressIndexValue: Int = 0x30
    private val changeIndexValue: Int = 0x32
    private val networkParamValue: NetworkWallet.NetworkParam = NetworkWallet.NetworkParam(0x6f, 0xc4)

    override val networkParams: NetworkWallet.NetworkParam
        get() = networkParamValue

    override val addressIndex: Int
        get() = addressIndexValue

    override val changeIndex: Int
        get() = changeIndexValue
}
