/*
 * Maps each chain to its dapp request handler: Web3DappHandler with the chain's wallet for six
 * chains, and InjectScriptProvider for TRX and MCASH.
 */
package app.dapp

import app.wallet.BscWallet
import app.wallet.EthWallet
import app.wallet.HuobiWallet
import app.wallet.KucoinWallet
import app.wallet.McashWallet
import app.wallet.PolygonWallet
import app.wallet.TomoWallet
import app.wallet.TronWallet

enum class DappChain {
    ETH, BSC, MATIC, TRX, MCASH, TOMO, HT, KCS;

    /**
     * Created once on first access, so every caller of a chain shares one handler, along with its
     * page host and confirmed URLs.
     */
    val dappHandler: DappHandler by lazy {
        when (this) {
            ETH -> Web3DappHandler(EthWallet)
            BSC -> Web3DappHandler(BscWallet.INSTANCE)
            MATIC -> Web3DappHandler(PolygonWallet.INSTANCE)
            TRX -> InjectScriptProvider(TronWallet)
            MCASH -> InjectScriptProvider(McashWallet)
            TOMO -> Web3DappHandler(TomoWallet.INSTANCE)
            HT -> Web3DappHandler(HuobiWallet.INSTANCE)
            KCS -> Web3DappHandler(KucoinWallet.INSTANCE)
        }
    }
}
