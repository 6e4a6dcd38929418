package livedata

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.config.Exchange

/**
 * App-wide events between screens. Each event has one LiveData; the callers' several names for
 * the same event return the same instance.
 */
object AppEventHub {
    /**
     * The wallet list changed: a wallet was created, imported, enabled or removed, or the profile
     * changed. An event, not a state: a screen that starts observing later is not handed an
     * earlier change (it loads the wallets as they are).
     */
    private val walletChanges = object : MutableLiveData<Boolean>() {
        private var changes = 0

        override fun setValue(value: Boolean?) {
            changes++
            super.setValue(value)
        }

        override fun observe(owner: androidx.lifecycle.LifecycleOwner, observer: androidx.lifecycle.Observer<in Boolean>) {
            val since = changes
            super.observe(owner) { if (changes > since) observer.onChanged(it) }
        }
    }

    @get:JvmName("liveDataValue")
    val liveData: MutableLiveData<Boolean> get() = walletChanges

    fun getLiveData(): MutableLiveData<Boolean> = walletChanges

    fun getWalletCreated(): MutableLiveData<Boolean> = walletChanges

    fun getTrigger(): MutableLiveData<Boolean> = walletChanges

    fun profileChanges(): MutableLiveData<Boolean> = walletChanges

    fun walletEvents(): AppEventHub = this

    fun walletChanged(changed: Boolean) = walletChanges.postValue(changed)

    private val refreshes = MutableLiveData<Boolean>()

    fun refreshEvents(): MutableLiveData<Boolean> = refreshes

    private val networkChanges = MutableLiveData<Boolean>()

    fun networkChanged(): MutableLiveData<Boolean> = networkChanges

    val balanceChanged = MutableLiveData<Boolean>()

    /** The biometric setting was switched. */
    val biometricStateChanged = MutableLiveData<Boolean>()

    fun biometricEvent(): LiveData<Boolean> = biometricStateChanged

    /** The WalletConnect session connected (true) or closed (false). */
    private val connection = MutableLiveData<Boolean>()

    fun connectionState(): MutableLiveData<Boolean> = connection

    /**
     * The exchange picked for swaps. An event, not a state: a picker that starts observing later is
     * not handed an earlier pick (the pick itself is kept in the EXCHANGE_SELECTED preference).
     */
    val selectedExchange: MutableLiveData<Exchange> = SingleEventLiveData()

    val exchangeSelected: MutableLiveData<Exchange> get() = selectedExchange
}
