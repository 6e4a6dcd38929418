/*
 * Holds the wallet manager for the app and points its chain services at endpoints taken from a
 * remote string map. `init` must run first, because `loadConfig` and `isTestNet` read the lateinit
 * `chainServices` and throw if it was never set. `loadConfig` turns the map into JSON, replaces
 * the global blockbook node URL table, stores the coingecko block, and sets the ETH, FIO and DIVI
 * endpoints, in that order.
 */
package app.chain2

import app.wallet.bridge.CoinRegistry
import app.wallet.bridge.WalletConfig
import dh.DiviChainService
import dh.DiviClient
import app.endpoints.nodeUrls
import app.etherscan.LazyEthChannel
import fio.chain.FioChainService
import midas.network.ChainCode
import midas.network.WalletManager
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import app.settings2.AppJsonStore
import midas.base.http.getJsonArray
import midas.base.http.getJsonObject
import midas.base.http.getJsonObjectOrNull
import midas.base.http.getString
import midas.base.http.mapToJsonObject

object ChainConfig {
    lateinit var chainServices: WalletManager

    fun init(chainServices: WalletManager, isPro: Boolean) {
        this.chainServices = chainServices
        CoinRegistry.coinChannel = this.chainServices.getWallet()
        // Only `isPro` switches the network to TestNet; otherwise the manager keeps the network it
        // already had.
        if (isPro) this.chainServices.setNetwork(WalletConfig.Network2.TestNet)
    }

    fun loadConfig(map: Map<String, String>) {
        try {
            val jo = map.mapToJsonObject()

            val urls = mutableMapOf<String, List<String>>()
            // Each entry maps a chain key to a JSON array of URL strings; a missing key or a
            // non-array value throws here, before any endpoint is changed.
            for ((chain, json) in jo.getJsonObject("trezor_blockbook")) {
                urls[chain] = json.jsonArray.map { it.jsonPrimitive.content }
            }
            nodeUrls = HashMap(urls)

            jo.getJsonObjectOrNull("coingecko_config")?.let(AppJsonStore::setJson)

            (chainServices.getChainService(ChainCode.ETH) as LazyEthChannel).getChannel().setRpcUrl(
                "https://mainnet.infura.io/" + jo.getJsonArray("infura_api").random().jsonPrimitive.content
            )
            (chainServices.getChainService(ChainCode.FIO) as FioChainService).getChannel().setEndpoint(
                jo.getString("fio_api_endpoint", "https://fio.eosphere.io")
            )
            ((chainServices.getChainService(ChainCode.DIVI) as DiviChainService).getChannel() as DiviClient)
                .setEndpoint(jo.getJsonArray("chainz_api").random().jsonPrimitive.content)
        } catch (ex: Exception) {
            // Steps that ran before the failure stay applied, and the steps after it are skipped.
            // An empty `infura_api` or `chainz_api` array makes `random()` throw and lands here
            // too.
            ex.printStackTrace()
        }
    }

    fun isTestNet(): Boolean {
        return this.chainServices.getNetwork() == WalletConfig.Network2.TestNet
    }
}
