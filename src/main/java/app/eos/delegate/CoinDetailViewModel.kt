/*
 * Backs a coin detail screen with account, balance, reward and inventory data, plus freeze,
 * unfreeze, stake, unstake and withdraw actions. Each member picks its wallet from the token code,
 * so `token` must be set before anything else is read. Loads run in viewModelScope and publish
 * into the LiveData fields. Actions show loading and call the chain client only when it is the
 * right service type. They then go through onResult, which hides loading and either posts the
 * error or refreshes the account and fires completed.
 */
package app.eos.delegate

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.fenbefen.wallet.base.BaseViewModel
import com.fenbefen.wallet.model.crypto.Token
import app.wallet.McashWallet
import app.wallet.TronAccountWallet
import app.wallet.TronWallet
import app.wallet.bridge.ChainClient as ChainService
import chain.tron.mcash.MCashChainService
import kotlinx.coroutines.launch
import livedata.SingleEventLiveData as SingleLiveEvent
import midas.chain.tron.model.AccountDetail
import midas.chain.tron.model.BaseTronChainService
import midas.chain.tron.model.Inventory
import midas.chain.tron.model.Reward
import midas.chain.tron.model.RewardStats
import java.math.BigDecimal

class CoinDetailViewModel : BaseViewModel() {

    lateinit var token: Token

    val rewardStats = MutableLiveData<RewardStats>()
    val rewards = MutableLiveData<List<Reward>>()
    val inventories = MutableLiveData<List<Inventory>>()

    /**
     * Set true only after an action finishes without an exception, so an observer can close the
     * screen once per successful action.
     */
    val completed = SingleLiveEvent<Boolean>()

    // TRX uses the Tron wallet, every other token the MCash wallet
    private fun getWallet(): TronAccountWallet {
        return if (token.code == "TRX") {
            TronWallet
        } else {
            McashWallet
        }
    }

    /**
     * Reads the selected wallet's own LiveData, so which account is observed depends on the token
     * code at the time of the read.
     */
    val account: MutableLiveData<AccountDetail?>
        get() = getWallet().account

    /**
     * Converts the raw integer balance by the token's decimals, e.g. 1500000 with 6 decimals gives
     * 1.5 after stripping zeros; a null account or balance yields ZERO.
     */
    val balance: BigDecimal
        get() = account.value?.getBalance()?.toBigDecimal()?.scaleByPowerOfTen(-token.decimals)?.stripTrailingZeros() ?: BigDecimal.ZERO

    private val client: ChainService
        get() = getWallet().keyService

    private val privateKey: String
        get() = getWallet().privateKey

    private val address: String
        get() = getWallet().address

    fun refreshAccount() {
        getWallet().fetchAccount()
    }

    /**
     * Only an MCash client supplies stats; for any other client or on any failure the result is
     * null and the existing rewardStats value is left as it was.
     */
    fun loadRewardStats() {
        viewModelScope.launch {
            val stats = try {
                val client = client
                if (client is MCashChainService) {
                    client.getRewardStats(address)
                } else {
                    null
                }
            } catch (e: Throwable) {
                null
            }
            stats?.let { rewardStats.value = it }
        }
    }

    /**
     * Same pattern as loadRewardStats: the rewards list changes only when an MCash client returns
     * a non-null list.
     */
    fun loadRewards() {
        viewModelScope.launch {
            val list = try {
                val client = client
                if (client is MCashChainService) {
                    client.getRewards(address)
                } else {
                    null
                }
            } catch (e: Throwable) {
                null
            }
            list?.let { rewards.value = it }
        }
    }

    /**
     * Shared completion path for every action; the account refresh and the completed event happen
     * only when no exception was caught.
     */
    private fun onResult(e: Throwable?) {
        hideLoading()
        if (e != null) {
            getError().value = e
        } else {
            refreshAccount()
            completed.value = true
        }
    }

    /**
     * Fetches one page of 20 inventory entries starting at offset; with a non-MCash client the
     * list is set to null rather than kept.
     */
    fun loadInventory(offset: Int) {
        showLoading()
        viewModelScope.launch {
            hideLoading()
            try {
                val client = client
                val list = if (client is MCashChainService) {
                    client.getInventories(address, token.contractAddress, 20, offset)
                } else {
                    null
                }
                inventories.value = list
            } catch (e: Throwable) {
                // failures leave the current inventory list unchanged
            }
        }
    }

    /**
     * The bandwidth flag picks the resource type string; any BaseTronChainService client is
     * accepted, so this works for both wallets.
     */
    fun freeze(amount: Long, bandwidth: Boolean) {
        showLoading()
        viewModelScope.launch {
            var e: Exception? = null
            try {
                val type = if (bandwidth) "BANDWIDTH" else "ENERGY"
                val client = client
                if (client is BaseTronChainService) {
                    val record = client.callFreezeBalance(privateKey, amount, type)
                }
            } catch (ex: Exception) {
                e = ex
            }
            onResult(e)
        }
    }

    fun unstake() {
        showLoading()
        viewModelScope.launch {
            var e: Exception? = null
            try {
                val client = client
                if (client is MCashChainService) {
                    val record = client.callUnstake(privateKey)
                }
                // Launches a separate coroutine, so the stats reload is not awaited and does not
                // delay onResult.
                loadRewardStats()
            } catch (ex: Exception) {
                e = ex
            }
            onResult(e)
        }
    }

    /**
     * Uses the same resource type choice as freeze, so the flag must match the one used when
     * freezing.
     */
    fun unfreeze(bandwidth: Boolean) {
        showLoading()
        viewModelScope.launch {
            var e: Exception? = null
            try {
                val type = if (bandwidth) "BANDWIDTH" else "ENERGY"
                val client = client
                if (client is BaseTronChainService) {
                    val record = client.callUnfreezeBalance(privateKey, type)
                }
            } catch (ex: Exception) {
                e = ex
            }
            onResult(e)
        }
    }

    fun stake(amount: Long) {
        showLoading()
        viewModelScope.launch {
            var e: Exception? = null
            try {
                val client = client
                if (client is MCashChainService) {
                    val record = client.callStake(privateKey, amount)
                }
                // As in unstake, this stats reload runs on its own after the stake call returns.
                loadRewardStats()
            } catch (ex: Exception) {
                e = ex
            }
            onResult(e)
        }
    }

    /**
     * When the client is not a BaseTronChainService, nothing is sent, and onResult still reports
     * completion.
     */
    fun withdraw() {
        showLoading()
        viewModelScope.launch {
            var e: Exception? = null
            try {
                val client = client
                if (client is BaseTronChainService) {
                    val record = client.callWithdrawBalance(privateKey)
                }
            } catch (ex: Exception) {
                e = ex
            }
            onResult(e)
        }
    }
}
