package exchange

import app.deposit.DepositChain
import com.fenbefen.wallet.model.vinex.DepositAddress

/**
 * An exchange that lists the blockchains a token can be deposited on or withdrawn to, and hands
 * out deposit addresses for them.
 */
interface Exchange {
    fun getChains(symbol: String, isDeposit: Boolean, callback: (List<DepositChain>) -> Unit)

    fun getDepositAddress(symbol: String, chain: DepositChain, callback: (DepositAddress) -> Unit)
}
