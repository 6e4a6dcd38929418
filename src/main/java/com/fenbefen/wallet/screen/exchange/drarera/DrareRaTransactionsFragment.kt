/*
 * Shows the shared view model's transactions in a pull-to-refresh list and opens a detail dialog
 * when a row is tapped. setupViews wires the list, registers an observer on transactionsLiveData
 * and then turns the refresh spinner on; each emission turns the spinner off and replaces the list
 * with one TransactionItem per transaction. A swipe asks the view model to load transactions
 * again, and the result comes back through the same observer. TransactionItem binds one row,
 * looking up the base and target currencies through two different view-model methods and styling
 * the row by its failure state, with icons and gradients only for pro users.
 */
package com.fenbefen.wallet.screen.exchange.drarera

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.cell.CellAdapter
import app.cell.CellViewHolder
import app.config.AppFlags
import app.extensions.formatDecimal
import app.extensions.getThemeColor
import app.extensions.hide
import app.extensions.resolveThemeAttr
import app.drarera.DrareRaTransactionDialog
import app.drarera.DrareRaViewModel
import app.setup.ViewIds
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.model.drarera.Transaction
import com.fenbefen.wallet.view.customviews.EmptyRecyclerView
import com.fenbefen.wallet.view.customviews.GradientTextView

class DrareRaTransactionsFragment : DrareRaBaseFragment() {
    override fun getLayoutResId() = R.layout.fragment_transactions

    override fun setupViews(context: Context) {
        hide(requireView().findViewById(ViewIds.rlActionBar))
        // The divider color is set only for the non-pro layout.
        if(!AppFlags.isProUser()){
            requireView().findViewById<EmptyRecyclerView>(ViewIds.recyclerView).setDividerColor(context.resolveThemeAttr(R.attr.secondary_light))
        }
        requireView().findViewById<EmptyRecyclerView>(ViewIds.recyclerView).setHasFixedSize(true)
        // The dialog gets the same currency pair the rows use: the base currency from
        // getCurrencyById and the target currency from findLoadedCurrencyById; either may be null.
        requireView().findViewById<EmptyRecyclerView>(ViewIds.recyclerView).setOnCellClickListener<Transaction> {
            DrareRaTransactionDialog.show(
                parentFragmentManager,
                it,
                activityViewModel.getCurrencyById(it.baseCurrencyId),
                activityViewModel.findLoadedCurrencyById(it.currencyId)
            )
        }
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh).setOnRefreshListener {
            // This only requests a load; the spinner is cleared by the observer once new data is
            // emitted.
            activityViewModel.loadTransactions()
        }
        // Tied to viewLifecycleOwner, so updates stop once the view is destroyed.
        activityViewModel.transactionsLiveData.observe(viewLifecycleOwner) {
            requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh).isRefreshing = false
            // Clearing first makes each emission replace the list instead of appending to it.
            requireView().findViewById<EmptyRecyclerView>(ViewIds.recyclerView).clearData()
            requireView().findViewById<EmptyRecyclerView>(ViewIds.recyclerView).setData(it.map { transaction ->
                TransactionItem(
                    transaction, activityViewModel
                )
            })
        }
        // Turned on after the observer is registered and turned off by the observer's next
        // emission.
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh).isRefreshing = true
    }


    /**
     * Built with the transaction as its cell item and with the view model used to resolve both
     * currencies while binding.
     */
    inner class TransactionItem(val transaction: Transaction, private val viewModel: DrareRaViewModel) :
        CellAdapter<Transaction>(transaction) {

        /**
         * The pro row layout must also contain iv_status_increase, which only the pro branch of
         * bindData uses.
         */
        override val layoutRes: Int
            get() = if (AppFlags.isProUser()) {
                R.layout.list_item_moon_pay_transaction_pro
            } else {
                R.layout.list_item_moon_pay_transaction
            }


        @SuppressLint("SetTextI18n")
        override fun bindData(
            holder: CellViewHolder, position: Int, context: Context, payload: Any?
        ) {
            with(holder.containerView) {
                // If either currency lookup fails, its amount is left blank and the remaining fields
                // of this row are still set.
                val currency = viewModel.getCurrencyById(transaction.baseCurrencyId)
                // Formatted with the base currency's precision, followed by its upper code.
                findViewById<TextView>(ViewIds.tvBaseAmount).text =
                    if (currency == null) "" else transaction.baseCurrencyAmount.formatDecimal(currency.precision) + " " + currency.upperCode
                val toCurrency = viewModel.findLoadedCurrencyById(transaction.currencyId)
                // A null quote amount is shown as "0" followed by the target code.
                findViewById<TextView>(ViewIds.tvQuoteAmount).text =
                    if (toCurrency == null) "" else "${transaction.quoteCurrencyAmount?.formatDecimal(toCurrency.precision) ?: "0"} ${toCurrency.upperCode}"
                findViewById<TextView>(ViewIds.tvCreatedAt).text = transaction.getCreatedAtFormatted()
                // Falls back to the plain buy string when the target currency is not found.
                findViewById<TextView>(ViewIds.tvTitle).text =
                    if (toCurrency == null) context.getString(R.string.buy) else "${context.getString(R.string.buy)} ${toCurrency.upperCode}"
                // The success icon is hidden for failed transactions and shown for all others.
                findViewById<ImageView>(ViewIds.iv_success).visibility = if (transaction.isFailed) View.GONE else View.VISIBLE

                // Each pro row sets the icon and colors in both branches, so a reused view never
                // keeps the previous row's style. A failed row runs its gradient from light to
                // dark decrease colors, and a successful row from increase to light. The safe cast
                // skips coloring when a view is not a GradientTextView.
                if (AppFlags.isProUser()) {
                    if (transaction.isFailed) {
                        findViewById<ImageView>(R.id.iv_status_increase).setBackgroundResource(R.drawable.ic_decrease_pro)
                        findViewById<TextView>(ViewIds.tvTitle).let { pricingAmtTv -> (pricingAmtTv as? GradientTextView)?.setGradientColors(context.getThemeColor(R.attr.color_decrease_light), context.getThemeColor(R.attr.color_decrease)) }
                        findViewById<TextView>(ViewIds.tvQuoteAmount).let { baseAmtTv -> (baseAmtTv as? GradientTextView)?.setGradientColors(context.getThemeColor(R.attr.color_decrease_light), context.getThemeColor(R.attr.color_decrease)) }
                    } else {
                        findViewById<ImageView>(R.id.iv_status_increase).setBackgroundResource(R.drawable.ic_increase_pro)
                        findViewById<TextView>(ViewIds.tvTitle).let { pricingAmtTv -> (pricingAmtTv as? GradientTextView)?.setGradientColors(context.getThemeColor(R.attr.color_increase), context.getThemeColor(R.attr.color_increase_light)) }
                        findViewById<TextView>(ViewIds.tvQuoteAmount).let { baseAmtTv -> (baseAmtTv as? GradientTextView)?.setGradientColors(context.getThemeColor(R.attr.color_increase), context.getThemeColor(R.attr.color_increase_light)) }
                    }
                }
            }
        }
    }
}
