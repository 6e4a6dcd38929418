package app.jalveno

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.fenbefen.wallet.base.BaseViewModel
import midas.service.jalveno.JalvenoTransaction

/**
 * Holds the Jalveno transaction passed in through JalvenoTransactionViewModelFactory.
 */
class JalvenoTransactionViewModel(val transaction: JalvenoTransaction) : BaseViewModel() {

    @Suppress("UNCHECKED_CAST")
    class JalvenoTransactionViewModelFactory(
            private val transaction: JalvenoTransaction
    ) : ViewModelProvider.NewInstanceFactory() {

        /**
         * The cast is unchecked, so this returns a JalvenoTransactionViewModel whatever class is
         * requested.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return JalvenoTransactionViewModel(transaction) as T
        }
    }
}
