package app.jalveno

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.fenbefen.wallet.model.crypto.Token

/** Shared by the Jalveno screen's tabs: the currency the exchange tab buys, whose exchanges the history tab lists. */
class JalvenoHistoryViewModel : ViewModel() {
    val currency = MutableLiveData<Token>()
}
