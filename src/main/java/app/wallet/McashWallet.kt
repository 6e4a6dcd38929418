/*
 * Keeps the MCash account details for the current key in LiveData. It loads them from the MCash
 * chain service on the main coroutine scope, and clears them when no key is present.
 */
package app.wallet

import androidx.lifecycle.MutableLiveData
import app.config.CoinType
import chain.tron.mcash.MCashChainService
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import midas.chain.tron.model.AccountDetail

object McashWallet : TronAccountWallet {

    override val network: CoinType get() = CoinType.MCASH

    private val accountData = MutableLiveData<AccountDetail?>()

    override val account: MutableLiveData<AccountDetail?> get() = accountData

    override fun fetchAccount() {
        if (privateKey.isNotEmpty()) {
            // MainScope dispatches to the main thread, which setting LiveData.value requires.
            MainScope().launch {
                // Failures are ignored; the last known account stays in place.
                runCatching {
                    // The cast failing also lands in runCatching and is ignored.
                    val channel = keyService as MCashChainService
                    val detail = channel.getAccountDetail(address)
                    account.value = detail
                }
            }
        } else {
            // Without a key, observers see a null account.
            account.value = null
        }
    }

}
