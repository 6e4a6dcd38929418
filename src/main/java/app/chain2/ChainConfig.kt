package app.chain2

import app.wallet.bridge.CoinRegistry
import app.wallet.bridge.WalletConfig
import divi.DiviChainService
import divi.DiviClient
import app.endpoints.NodeUrls
import app.etherscan.LazyEthChannel
import fio.chain.FioChainService
import midas.network.ChainCode
import midas.network.WalletManager
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import app.settings2.AppJsonStore

/**
 * chainServices is lateinit, so init must run before loadConfig or isTestNet, or reading it
 * throws.
 */
object ChainConfig {
    lateinit var chainServices: WalletManager

    fun init(chainServices: WalletManager, isPro: Boolean) {
        this.chainServices = chainServices
        CoinRegistry.setCoinChannel(this.chainServices.wallet)
        // When isPro is true the network is forced to TestNet; otherwise the manager's network is
        // left unchanged.
        if (isPro) this.chainServices.network = WalletConfig.Network2.TestNet
    }

    fun loadConfig(map: Map<String, String>) {
        // Any failure, such as a missing key, a failed cast or random() on an empty array, is
        // caught and printed. Steps already applied stay, and later steps are skipped.
        try {
            val jo = midas.base.http.mapToJsonObject(map)

            val urls = mutableMapOf<String, List<String>>()
            for ((chain, json) in midas.base.http.getJsonObject(jo, "trezor_blockbook")) {
                // Each chain key maps to its list of blockbook URLs, in config order.
                urls[chain] = json.jsonArray.map { it.jsonPrimitive.content }
            }
            NodeUrls.setUrls(HashMap(urls))

            midas.base.http.getJsonObjectOrNull(jo, "coingecko_config")?.let(AppJsonStore::setJson)

            (chainServices.getChainService(ChainCode.ETH) as LazyEthChannel).client.endpoint.set(
                "https://mainnet.infura.io/" + midas.base.http.getJsonArray(jo, "infura_api").random().jsonPrimitive.content
            )
            (chainServices.getChainService(ChainCode.FIO) as FioChainService).client.endpoint.set(
                midas.base.http.getString(jo, "fio_api_endpoint", "https://fio.eosphere.io")
            )
            ((chainServices.getChainService(ChainCode.DIVI) as DiviChainService).client as DiviClient)
                .setEndpoint(midas.base.http.getJsonArray(jo, "chainz_api").random().jsonPrimitive.content)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    fun isTestNet(): Boolean {
        return this.chainServices.network == WalletConfig.Network2.TestNet
    }
}
