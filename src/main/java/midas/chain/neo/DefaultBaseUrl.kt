/*
 * Returns the explorer API base URL, choosing one of two hosts by whether ChainConfig reports test
 * net.
 */
package midas.chain.neo

import app.chain2.ChainConfig

internal object DefaultBaseUrl : () -> String {
    override fun invoke(): String {
        return if (ChainConfig.isTestNet()) {
            "https://neoscan.mywish.io/api/main_net/v1"
        } else "https://api.neoscan.io/api/main_net/v1"
    }

}
