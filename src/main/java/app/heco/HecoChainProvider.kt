package app.heco

import app.chain2.ChainConfig
import midas.chain.eth.BaseEthChannel
import midas.chain.eth.EthSigner
import mh.BaseEtherscanChannel

/**
 * Huobi ECO Chain: EVM signing through EthSigner; history and HRC-20 tokens from HecoInfo.
 */
class HecoChainProvider(chain: HecoChainConfig) : EthSigner(chain) {
    /**
     * Created on the first getBaseChannel call, then that same instance is returned.
     */
    private val channel by lazy { HecoChannel(chain) }

    override fun getBaseChannel(): HecoChannel {
        return channel
    }
}

class HecoChannel(chain: HecoChainConfig) : BaseEtherscanChannel(chain) {
    override val mainNetParam: BaseEthChannel.NetworkParam = BaseEthChannel.NetworkParam("https://http-mainnet.hecochain.com", 128)
    override val testNetParam: BaseEthChannel.NetworkParam = BaseEthChannel.NetworkParam("https://http-testnet.hecochain.com", 256)
    override val tokenStandard: String = "HRC20"

    /**
     * Picked once at construction, so a later change of network does not affect this instance.
     */
    private val apiUrl = if (ChainConfig.isTestNet()) "https://api-testnet.hecoinfo.com/api" else "https://api.hecoinfo.com/api"
    private val siteUrl = if (ChainConfig.isTestNet()) "https://testnet.hecoinfo.com" else "https://hecoinfo.com"

    override fun getBaseUrl(): String = apiUrl
    override fun getSiteUrl(): String = siteUrl
    override fun getApiKey(): String = "YOUR_HECOINFO_API_KEY"
}
