package app.luckywheel

import androidx.databinding.ObservableField
import androidx.lifecycle.ViewModel
import com.fenbefen.wallet.model.lucky.LuckyUser

/**
 * Shared by the lucky-wheel screens of one LuckyWheelActivity: the user and the spin price and
 * bonus the wheel loaded, and the auto-claim address form (typed text and its resolved FIO names).
 */
class LuckyWheelViewModel : ViewModel() {
    var user: LuckyUser? = null
    var price: Int = 1
    var bonus: Int = 1

    /** Typed text to the address it resolved to (a FIO name's public address, or ""). */
    val resolvedAddresses = HashMap<String, String>()
    val addressText = ObservableField("")

    /** The typed address, or the address a typed FIO name resolved to. */
    val enteredAddress: String
        get() {
            val typed = addressText.get().orEmpty()
            return resolvedAddresses[typed]?.takeIf { it.isNotEmpty() } ?: typed
        }

    /** A picked contact's address is taken when it is not empty (the picker lists the chain's contacts). */
    fun validateAddress(address: String): Boolean = address.isNotEmpty()
}
