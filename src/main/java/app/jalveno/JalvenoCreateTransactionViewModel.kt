/*
 * Holds the inputs of one currency exchange (source and target codes, optional recipient, amount
 * to send) and turns calls to JalvenoSDK into Singles through rxSingle on viewModelScope.
 * estimateExchange caches its result in estimation, and createTransaction sends the payoutAddress
 * and extraId set on this instance.
 */
package app.jalveno

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.extensions.rxSingle
import app.wallet.NetworkWallet
import com.fenbefen.wallet.base.BaseViewModel
import io.reactivex.Single
import java.math.BigDecimal
import midas.service.jalveno.JalvenoSDK
import midas.service.jalveno.JalvenoTransaction
import midas.service.jalveno.Estimation

class JalvenoCreateTransactionViewModel(
    val from: String,
    val to: String,
    val recipient: String?,
    val fromAmount: BigDecimal
) : BaseViewModel() {

    /**
     * Passes the constructor arguments through, returning this view model whatever modelClass is
     * requested.
     */
    class Factory(
        private val from: String,
        private val to: String,
        private val recipient: String?,
        private val fromAmount: BigDecimal
    ) : ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return JalvenoCreateTransactionViewModel(
                from, to, recipient, fromAmount
            ) as T
        }
    }

    /**
     * Both are sent to createTransaction as they stand, so set them before calling it.
     */
    var payoutAddress : String = ""
    var extraId : String = ""

    /**
     * Reading this before estimateExchange succeeds throws UninitializedPropertyAccessException.
     */
    lateinit var estimation: Estimation

    fun isValidAddress(address: String) : Boolean {
        // Checked against the target currency, because the payout address receives `to`.
        return NetworkWallet.isAddressValidOn(to, address)
    }

    fun createTransaction() : Single<JalvenoTransaction> {
        return viewModelScope.rxSingle {
            // toPlainString avoids exponent form: BigDecimal("1E-8") is sent as "0.00000001", not
            // "1E-8".
            JalvenoSDK.createTransaction(from, to, payoutAddress, fromAmount.toPlainString(), extraId)
        }
    }

    fun estimateExchange() : Single<Estimation> {
        return viewModelScope.rxSingle { JalvenoSDK.estimateExchange(from, to, fromAmount.toPlainString()) }
                .doOnSuccess { estimation = it }
    }

}
