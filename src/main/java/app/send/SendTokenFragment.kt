/*
 * Sends a token priced at a fixed fee of one EC, tracking the EC balance from FctWallet.
 * initPresenter starts observing the balance, and submitTransaction refuses to send while it is
 * zero. A successful broadcast lowers the stored balance before the base class handles the result.
 */
package app.send

import android.widget.TextView
import androidx.lifecycle.Observer
import app.wallet.FctWallet
import app.wallet.bridge.BroadcastResponse
import app.config.CoinType
import app.transfer2.SendMilaviaPresenter
import com.fenbefen.wallet.android.R
import java.math.BigDecimal
import java.math.BigInteger
import midas.base.model.Token

class SendTokenFragment : SendFeeFragment() {
    private var balance: BigInteger = BigInteger.ZERO
    private val unitValue = 1L


    override fun submitTransaction() {
        // The balance stays zero until the LiveData first emits, so a send before then fails here
        // too.
        if (balance == BigInteger.ZERO) {
            sendTokenActivity.onTransactionResult(
                Result.failure<String>(Throwable(getString(R.string.error_not_enough_ec, balance)))
            )
        } else {
            super.submitTransaction()
        }
    }

    override fun onTransactionSent(response: BroadcastResponse?, error: Throwable?) {
        // Decrements before delegating, only when the broadcast succeeded.
        if (error == null) FctWallet.decrementEcBalance()

        super.onTransactionSent(response, error)
    }

    override fun getFeeAmount(): Long {
            return this.unitValue
        }

    override fun updateFeeText(feeSubunit: BigDecimal) {
        // The label is always "1 EC", whatever fee value is passed in.
        view?.findViewById<TextView>(R.id.tvFee)?.text = "1 EC"
    }

    override fun initPresenter() {
        // For the chain's own coin the presenter gets a copy of token2 with the PEG chain code;
        // other tokens are passed as they are.
        val tk: Token? = if (currentToken.isChain)  null else token2
        val tk2: Token = tk ?: token2.copy(chainCode = CoinType.PEG.name)
        presenter = SendMilaviaPresenter(chainInfo.privateKey, tk2, this)
        FctWallet.ecBalanceLiveData.observe(this, Observer {
            balance = it
        })
    }
}
