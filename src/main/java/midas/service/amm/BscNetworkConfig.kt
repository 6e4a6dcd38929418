/*
 * Supplies fixed BSC parameters to AutoMarketMaker through one shared instance: preferred symbols,
 * token list source, factory and router addresses, the wrapped native token and the swap fee.
 */
package midas.service.amm

import midas.base.model.Token
import midas.network.ChainCode

public class BscNetworkConfig : AutoMarketMaker() {
    public companion object {
        public val instance: BscNetworkConfig = BscNetworkConfig()
    }

    override val preferredSymbols = listOf("ETH", "CAKE", "BUSD")

    override val tokenListUrl
        = "https://tokens.pancakeswap.finance/pancakeswap-extended.json"

    override val factoryAddress
        = "0xcA143Ce32Fe78f1f7019d7d551a6402fC5350c73"
    override val routerAddress
        = "0x10ED43C718714eb63d5aA57B78B54704E256024E"
    override val nativeToken
        = Token(symbol = "BNB", tokenId = "0xbb4CdB9CBd36B01bD1cBaEBF2De08d9173bc095c", decimals = 18)
    /**
     * 25 / 10000.0 is 0.0025, a 0.25% rate.
     */
    override val feeRate
        = 25 / 10000.0

    override val channelNetwork = ChainCode.BSC
}
