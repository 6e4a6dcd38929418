/*
 * Supplies the raw script resource and a JavaScript snippet for a dapp page. The snippet registers
 * a provider set up with the wallet's address and RPC URL, and forwards each method call to the
 * midasNative bridge as a JSON string.
 */
package app.dapp

import app.extensions.selectIf
import app.tron.BaseTronChannel
import app.wallet.McashWallet
import app.wallet.TronAccountWallet
import com.fenbefen.wallet.android.R

class InjectScriptProvider(
        walletHelper: TronAccountWallet,
) : DappHandler(walletHelper) {

    /**
     * Picked once, at construction, by whether the wallet is an McashWallet.
     */
    override val rawResourceId: Int =
            selectIf(walletHelper is McashWallet, R.raw.mcashlight, R.raw.tronlink)

    override val injectedScript: String get() {
        val address = walletHelper.address
        // The cast throws if the wallet's channel is not a BaseTronChannel.
        val rpcUrl = (walletHelper.channel as BaseTronChannel).getBaseUrl()
        return """
            window.${getProviderName()} = new window.MidasProvider();
            window.${getProviderName()}.setup({
                address: "$address",
                rpcUrl: "$rpcUrl",
                onMethodCall: function (message) {
                    midasNative.onCallNativeMethod(JSON.stringify(message));
                }
            });
            console.log("Example App ${InjectScriptProvider::class.java.simpleName} injected");
        """.trimIndent()
    }
}
