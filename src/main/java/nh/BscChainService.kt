package nh

import app.chain2.ChainConfig
import midas.chain.eth.BaseEthChannel
import midas.chain.eth.EthSigner
import mh.BaseEtherscanChannel

/**
 * BNB Smart Chain: EVM signing through EthSigner; history and BEP-20 tokens from BscScan.
 */
class BscChainService(chain: BscChainConfig) : EthSigner(chain) {
    /**
     * Created on the first getBaseChannel call, then that same instance is returned.
     */
    private val channel by lazy { BscChannel(chain) }

    override fun getBaseChannel(): BscChannel {
        return channel
    }
}

class BscChannel(chain: BscChainConfig) : BaseEtherscanChannel(chain) {
    override val mainNetParam: BaseEthChannel.NetworkParam = BaseEthChannel.NetworkParam("https://bsc-dataseed.binance.org", 56)
    override val testNetParam: BaseEthChannel.NetworkParam = BaseEthChannel.NetworkParam("https://data-seed-prebsc-1-s1.binance.org:8545", 97)
    override val tokenStandard: String = "BEP20"
    // Keys are derived as the BSC chain's, not as BNB (Binance Chain) whose symbol it shares
    override val nativeTokenSymbol: String get() = "BSC"

    /**
     * Picked once at construction, so a later change of network does not affect this instance.
     */
    private val apiUrl = if (ChainConfig.isTestNet()) "https://api-testnet.bscscan.com/api" else "https://api.bscscan.com/api"
    private val siteUrl = if (ChainConfig.isTestNet()) "https://testnet.bscscan.com" else "https://bscscan.com"

    override fun getBaseUrl(): String = apiUrl
    override fun getSiteUrl(): String = siteUrl
    override fun getApiKey(): String = "YOUR_BSCSCAN_API_KEY"
}
