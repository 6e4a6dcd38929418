/*
 * Points the Etherscan-backed Ethereum channel at the mainnet or Ropsten Etherscan API and site,
 * chosen once at construction by ChainConfig.isTestNet(), and supplies Infura network parameters
 * to the base channel. Token fetching drops one fixed address before delegating, and gas fees come
 * from an external JSON feed, with the base gas price as fallback.
 */
package app.etherscan

import app.chain2.ChainConfig
import app.chain4.FeeData
import mh.BaseEtherscanChannel
import app.http2.HttpClientFactory
import app.text.StringUtils
import io.ktor.client.request.get
import io.ktor.http.URLBuilder
import midas.base.http.getDecimal
import midas.base.http.parseObject
import midas.base.model.Token
import midas.chain.eth.BaseEthChannel
import midas.math.BIG_DEC_TEN
import midas.math.BIG_INT_ZERO
import midas.math.multiplyBy

class EtherscanEthChannel(chain: EthChainConfig) : BaseEtherscanChannel(chain) {
    private val httpClient by lazy { HttpClientFactory.createClient() }
    private val mainnetChannel = BaseEthChannel.NetworkParam("https://mainnet.infura.io/v3/YOUR_INFURA_PROJECT_ID", 1)
    private val ropstenChannel = BaseEthChannel.NetworkParam("https://ropsten.infura.io/v3/YOUR_INFURA_PROJECT_ID", 3)
    private val apiKey = "YOUR_ETHERSCAN_API_KEY"

    private val apiUrl = if (ChainConfig.isTestNet()) {
        "https://api-ropsten.etherscan.io/api"
    } else {
        "https://api.etherscan.io/api"
    }

    private val siteUrl = if (ChainConfig.isTestNet()) {
        "https://ropsten.etherscan.io"
    } else {
        "https://etherscan.io"
    }

    /**
     * Removes every symbol that StringUtils.matches pairs with the fixed address literal; the
     * other symbols pass through in their original order.
     */
    override suspend fun fetchTokens(symbols: List<String>): List<Token> {
        val filterSymbols = symbols.filterNot { StringUtils.matches(it, "0x8b353021189375591723E7384262F45709A3C3dC", true) }
        return super.fetchTokens(filterSymbols)
    }

    override fun getBaseUrl(): String = apiUrl
    override fun getSiteUrl(): String = siteUrl
    override fun getApiKey(): String = apiKey

    override suspend fun getGasFee(): FeeData {
        // This is fetched before the try, so a failure here propagates instead of falling back.
        val defaultGasPrice = getGasPrice2()
        return try {
            val client = httpClient
            val params = emptyMap<String, String>()
            val urlBuilder = URLBuilder("https://ethgasstation.info/json/ethgasAPI.json")
            for ((key, value) in params) {
                urlBuilder.parameters.append(key, value)
            }
            val obj = client.get<String>(urlBuilder.buildString()).parseObject()
            // Each feed value is scaled by 10^8 and truncated to an integer, so an average of 20.5
            // gives 2050000000. A zero or negative standard falls back to the base price, while
            // fast and safeLow fall back to standard.
            val standard = obj.getDecimal("average").multiplyBy(BIG_DEC_TEN.pow(8)).toBigInteger().takeIf { it > BIG_INT_ZERO } ?: defaultGasPrice
            val fast = obj.getDecimal("fast").multiplyBy(BIG_DEC_TEN.pow(8)).toBigInteger().takeIf { it > BIG_INT_ZERO } ?: standard
            val safeLow = obj.getDecimal("safeLow").multiplyBy(BIG_DEC_TEN.pow(8)).toBigInteger().takeIf { it > BIG_INT_ZERO } ?: standard
            FeeData(standard, fast, safeLow)
        } catch (e: Exception) {
            FeeData(defaultGasPrice)
        }
    }

    override val mainNetParam: BaseEthChannel.NetworkParam get() = mainnetChannel
    override val testNetParam: BaseEthChannel.NetworkParam get() = ropstenChannel
}
