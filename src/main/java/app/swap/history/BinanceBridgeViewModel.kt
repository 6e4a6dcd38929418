package app.swap.history

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import midas.service.binancebridge.Asset

/**
 * Shared by the Binance Bridge screen's swap and history pages (one per activity): the swap page
 * posts the picked asset and the destination network's name, and the history page lists the
 * orders of that asset for the wallet of that network.
 */
class BinanceBridgeViewModel : ViewModel() {
    val selectedAsset = MutableLiveData<Asset?>()

    /** The destination network's name (a CoinType name); its wallet's address is queried. */
    val selectedNetwork = MutableLiveData<String?>()
}
