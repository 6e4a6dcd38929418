/*
 * Keeps Tron account details in LiveData and refreshes them from the chain service for the wallet
 * address. With no private key the value is cleared at once; otherwise a MainScope coroutine
 * fetches and sets the result.
 */
package app.wallet

import androidx.lifecycle.MutableLiveData
import app.config.CoinType
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import midas.chain.tron.model.AccountDetail
import midas.chain.tron.model.BaseTronChainService
import app.tron.TronChainService

object TronWallet : TronAccountWallet {
    private val accountData: MutableLiveData<AccountDetail?> = MutableLiveData()

    override val network: CoinType
        get() = CoinType.TRX

    override val account: MutableLiveData<AccountDetail?>
        get() = accountData

    override fun fetchAccount() {
        val privateKey = this.privateKey
        if (privateKey.isEmpty()) {
            account.value = null
            return
        }

        MainScope().launch {
            try {
                // The cast is inside try, so a wrong keyService type is swallowed too.
                val chainService: BaseTronChainService = keyService as TronChainService
                val tron = chainService.getAccountDetail(address)
                account.value = tron
            } catch (e: Throwable) {
                // Failures are ignored; the last account value stays.
            }
        }
    }
}
