/*
 * Polygon channel for BaseEtherscanChannel that supplies chain IDs, RPC endpoints, explorer and
 * API URLs, the token standard and the native symbol. ChainConfig.isTestNet() picks the testnet or
 * mainnet URLs. getGasFee reads a gas-station JSON and turns its standard, fast and safeLow values
 * into FeeData. It falls back to getGasPrice2() when a value is not positive or the request fails.
 */
package midas.chain.matic

import app.chain2.ChainConfig
import mh.BaseEtherscanChannel
import app.chain4.FeeData
import app.http2.HttpClientFactory
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.URLBuilder
import midas.math.BIG_DEC_TEN
import midas.math.Zero
import midas.math.multiplyBy
import midas.base.http.getDecimal
import midas.base.http.parseObject
import midas.chain.eth.BaseEthChannel

@Suppress("EXPERIMENTAL_API_USAGE")
class MaticChannel(chain: MaticChainConfig) : BaseEtherscanChannel(chain) {
    private val SYMBOL = "MATIC"
    private val mainnetEndpoint = BaseEthChannel.NetworkParam("https://polygon-rpc.com", 137)
    private val testnetEndpoint =
        BaseEthChannel.NetworkParam("https://rpc-mumbai.maticvigil.com", 80001)
    private val standard = "ERC-20"
    private val API_KEY = "YOUR_POLYGONSCAN_API_KEY"
    /**
     * isTestNet() is read once at construction, so an existing instance keeps its URLs even if the
     * network setting changes later.
     */
    private val scanApiUrl =
        if (ChainConfig.isTestNet()) "https://api-testnet.polygonscan.com/api" else "https://api.polygonscan.com/api"
    private val siteUrl = if (ChainConfig.isTestNet()) "https://mumbai.polygonscan.com" else "https://polygonscan.com"

    override val tokenStandard get() = standard
    override fun getBaseUrl(): String = scanApiUrl
    override fun getSiteUrl(): String = siteUrl
    override fun getApiKey(): String = API_KEY
    override val nativeTokenSymbol: String get() = SYMBOL
    override suspend fun getGasFee(): FeeData {
        // This is fetched before the request so that both the zero-value fallbacks and the catch
        // branch have a price to use.
        val default = getGasPrice2()
        return try {
            val httpClient = HttpClientFactory.createClient()
            val params = emptyMap<String, String>()
            ContentType.Text.Any
            val urlString = URLBuilder("https://gasstation-mainnet.matic.network").apply {
                for ((key, value) in params) {
                    parameters.append(key, value)
                }
            }.buildString()
            // The client is closed in finally, so it is released even when the request or the
            // receive call throws.
            val body = try {
                HttpStatement(HttpRequestBuilder().apply {
                    url(urlString)
                    method = HttpMethod.Get
                }, httpClient).receive<String>()
            } finally {
                httpClient.close()
            }
            body.parseObject().run {
                // Each value is multiplied by 10^9 and truncated. For example, 30.5 becomes
                // 30500000000. fast and safeLow fall back to the resolved standard value, which
                // may itself already be the default.
                val standard = getDecimal("standard").multiplyBy(BIG_DEC_TEN.pow(9)).toBigInteger()
                    .takeIf { it > Zero } ?: default
                val fast = getDecimal("fast").multiplyBy(BIG_DEC_TEN.pow(9)).toBigInteger()
                    .takeIf { it > Zero } ?: standard
                val low = getDecimal("safeLow").multiplyBy(BIG_DEC_TEN.pow(9)).toBigInteger()
                    .takeIf { it > Zero } ?: standard
                FeeData(standard, fast, low)
            }
        } catch (e: Exception) {
            // Any exception, whether from the network, from parsing or from a missing field, gives
            // a FeeData built from the default price alone.
            return FeeData(default)
        }
    }

    override val mainNetParam: BaseEthChannel.NetworkParam get() = mainnetEndpoint

    override val testNetParam: BaseEthChannel.NetworkParam get() = testnetEndpoint

}
