/*
 * Gives the p2pkh and p2sh request fields fixed values, plus a separate version pair that params
 * uses on testnet.
 */
package app.endpoints

import app.endpoints.NetworkWallet.NetworkParam

open class TestnetWallet(chain: app.wallet.bridge.ChainInfo) : BitcoinLikeWallet(chain) {

    private var p2pkhVersion = 0


    private val p2shVersion = 0x05


    override val networkParams: NetworkParam = NetworkParam(0x6f, 0xc4)

    /**
     * Returns p2pkhVersion, which is 0, so requests send 0 as p2pkh whatever networkParams holds.
     */
    override val addressIndex: Int
        get() = p2pkhVersion

    override val changeIndex: Int
        get() {
            return p2shVersion
        }

}
