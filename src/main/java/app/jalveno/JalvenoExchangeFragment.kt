/*
 * Loads Jalveno's currency list and keeps one selected pair. Each setPair clears the minimum,
 * publishes the bought currency to the activity-scoped JalvenoHistoryViewModel, and requests a
 * fresh minimum and estimate. A reply is applied only while the pair or amount it was asked for is
 * still current, so a slower, older reply cannot overwrite a newer one.
 */
package app.jalveno

import android.content.Context
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.activityViewModels
import app.extensions.rxSingle
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseRxDialogFragment
import com.fenbefen.wallet.base.DropDown
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.screen.exchange.jalveno.JalvenoCreateTransactionActivity
import java.math.BigDecimal
import midas.service.jalveno.Currency
import midas.service.jalveno.JalvenoSDK

/**
 * The Exchange tab of the Jalveno screen: the currency sent and the one bought (the first two
 * Jalveno lists, tapped to pick others), the amount sent with the pair's minimum and estimate.
 * Exchange opens the create flow (JalvenoCreateTransactionActivity) for an amount at or above the
 * minimum. The bought currency is the one the History tab lists.
 */
class JalvenoExchangeFragment : BaseRxDialogFragment() {

    private val historyViewModel by activityViewModels<JalvenoHistoryViewModel>()
    /**
     * Empty until the list loads; pick shows no menu while it is empty.
     */
    private var currencies: List<Currency> = emptyList()
    private var from: Currency? = null
    private var to: Currency? = null
    /**
     * Null while the minimum for the current pair is pending or its request failed; exchange does
     * nothing until it is set.
     */
    private var minimum: BigDecimal? = null

    override fun getLayoutId() = R.layout.fragment_jalveno_exchange

    private val amountView get() = requireView().findViewById<EditText>(R.id.edtFrom)

    override fun onContextReady(context: Context) {
        // A failed load keeps the empty list; with fewer than two currencies no default pair is
        // chosen.
        subscribeResult(rxSingle { JalvenoSDK.getCurrency() }) { result ->
            currencies = result.getOrNull() ?: return@subscribeResult
            if (currencies.size > 1) setPair(currencies[0], currencies[1])
        }
        // Each picker replaces one side and keeps the other, so both sides go through setPair
        // again.
        requireView().findViewById<TextView>(R.id.tvFromCurrency).setOnClickListener { pick(it as TextView) { c -> setPair(c, to!!) } }
        requireView().findViewById<TextView>(R.id.tvToCurrency).setOnClickListener { pick(it as TextView) { c -> setPair(from!!, c) } }
        amountView.doAfterTextChanged { estimate() }
        requireView().findViewById<Button>(R.id.btnExchange).setOnClickListener { exchange() }
    }

    private fun pick(anchor: TextView, picked: (Currency) -> Unit) {
        if (currencies.isEmpty()) return
        // Labels are mapped in list order, so a menu position indexes currencies directly.
        DropDown.Builder(requireContext(), currencies.map { it.upperName })
            .anchor(anchor)
            .onItemSelected { _, _, position, _ -> picked(currencies[position]) }
            .build()
            .show()
    }

    private fun setPair(from: Currency, to: Currency) {
        this.from = from
        this.to = to
        minimum = null
        requireView().findViewById<TextView>(R.id.tvFromCurrency).text = from.upperName
        requireView().findViewById<TextView>(R.id.tvToCurrency).text = to.upperName
        requireView().findViewById<TextView>(R.id.tvMinimum).text = ""
        // The history tab switches only when the bought code matches a known Token.
        Token.findByCode(to.upperName)?.let { historyViewModel.currency.value = it }
        // The check inside drops a minimum for a pair that has since been replaced, for example a
        // pair of BTC to ETH switched to BTC to XRP before the reply.
        subscribeResult(rxSingle { JalvenoSDK.getMinAmount(from.upperName, to.upperName) }) { result ->
            result.getOrNull()?.takeIf { this.from == from && this.to == to }?.let {
                minimum = it
                requireView().findViewById<TextView>(R.id.tvMinimum).text =
                    getString(R.string.jalveno_minimum, it.stripTrailingZeros().toPlainString(), from.upperName)
            }
        }
        // Re-estimates the amount already typed for the new pair.
        estimate()
    }

    private fun estimate() {
        val from = from ?: return
        val to = to ?: return
        val amount = amountView.text.toString().toBigDecimalOrNull()
        // Cleared before any check, so an old estimate never stays next to an empty, zero or new
        // amount.
        requireView().findViewById<TextView>(R.id.tvEstimate).text = ""
        if (amount == null || amount.signum() <= 0) return
        // BigDecimal equality includes scale, so a reply for 1 is dropped once the field reads
        // 1.0.
        subscribeResult(rxSingle { JalvenoSDK.estimateExchange(from.upperName, to.upperName, amount.toPlainString()) }) { result ->
            result.getOrNull()?.takeIf { amountView.text.toString().toBigDecimalOrNull() == amount }?.let {
                requireView().findViewById<TextView>(R.id.tvEstimate).text = it.estimatedAmount.toBigDecimal().stripTrailingZeros().toPlainString()
            }
        }
    }

    private fun exchange() {
        val from = from ?: return
        val to = to ?: return
        val amount = amountView.text.toString().toBigDecimalOrNull()
        val min = minimum ?: return
        // The comparison uses compareTo, so an amount equal to the minimum passes.
        if (amount == null || amount < min) {
            amountView.error = getString(R.string.jalveno_minimum, min.stripTrailingZeros().toPlainString(), from.upperName)
            return
        }
        JalvenoCreateTransactionActivity.start(requireContext(), from.upperName, to.upperName, to.extraIdName, amount.toPlainString())
    }
}
