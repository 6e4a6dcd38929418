/*
 * Supplies fixed Polygon parameters to AutoMarketMaker through one shared instance: preferred
 * symbols, a pinned token list, factory and router addresses, the wrapped native token and the
 * swap fee.
 */
package midas.service.amm

import midas.base.model.Token
import midas.network.ChainCode

class PolygonNetworkConfig : AutoMarketMaker() {

    /**
     * The Singleton instance.
     */
    companion object {
        val instance
            = PolygonNetworkConfig()
    }

    override val preferredSymbols = listOf("ETH", "QUICK", "USDC")

    override val tokenListUrl
        = "https://unpkg.com/quickswap-default-token-list@1.1.2/build/quickswap-default.tokenlist.json"

    override val factoryAddress
        = "0x5757371414417b8c6caad45baef941abc7d3ab32"
    override val routerAddress
        = "0xa5E0829CaCEd8fFDD4De3c43696c57F7D7A678ff"
    override val nativeToken
        = Token(symbol = "MATIC", tokenId = "0x0d500b1d8e8ef31e21c99d1db9a6444d3adf1270", decimals = 18)
    /**
     * 0.003 is a 0.3% rate.
     */
    override val feeRate
            = 0.003
    override val channelNetwork = ChainCode.MATIC
}
