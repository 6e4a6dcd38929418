/*
 * Tron wallet contract: observable account details plus a call to refresh them.
 */
package app.wallet

import androidx.lifecycle.MutableLiveData
import midas.chain.tron.model.AccountDetail

interface TronAccountWallet : TokenWalletApi {
    val account: MutableLiveData<AccountDetail?>

    fun fetchAccount()
}
