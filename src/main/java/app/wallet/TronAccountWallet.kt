package app.wallet

import androidx.lifecycle.w_2
import midas.chain.tron.model.AccountDetail

interface TronAccountWallet : TokenWalletApi {
    val account: w_2<AccountDetail?>

    /**
     * Returns nothing; the fetched result is published through account.
     */
    fun fetchAccount()
}
