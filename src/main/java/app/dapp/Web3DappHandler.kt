/*
 * Serves EVM-style chains: page JavaScript comes from the web3 raw resource, and the injected
 * setup script is built from the wallet's address and network.
 */
package app.dapp

import com.fenbefen.wallet.android.R
import midas.chain.eth.EthSigner
import app.wallet.NetworkWallet

class Web3DappHandler(walletHelper: NetworkWallet) : DappHandler(walletHelper) {
    override val rawResourceId = R.raw.web3

    /**
     * Rebuilt on each read. keyService must be an EthSigner or the cast throws, and the provider
     * is also exposed as window.ethereum.
     */
    override val injectedScript: String get() {
        val address = walletHelper.address
        val networkParam = (walletHelper.keyService as EthSigner).getBaseChannel().networkParam
        return """
            window.${getProviderName()} = new window.MidasProvider();
            window.${getProviderName()}.setup({
                address: "$address",
                chainId: "${networkParam.chainId}",
                rpcUrl: "${networkParam.rpcUrl}",
                onMethodCall: function (message) {
                    midasNative.onCallNativeMethod(JSON.stringify(message));
                }
            });
            window.ethereum = window.${getProviderName()};
            console.log("Acme Vault web3 injected");
        """.trimIndent()
    }
}
