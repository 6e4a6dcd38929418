package app.coingecko.market

import androidx.lifecycle.ViewModel
import midas.service.coingecko.Coin

/**
 * Holds the coin the coin info screen shows; the activity sets it once loaded and its chart,
 * exchange and info pages read it from the activity's scope.
 */
class CoinInfoViewModel : ViewModel() {
    var coin: Coin? = null
        private set

    fun updateCoin(coin: Coin) {
        this.coin = coin
    }
}
