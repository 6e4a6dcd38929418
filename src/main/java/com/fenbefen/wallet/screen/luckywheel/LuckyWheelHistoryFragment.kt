/*
 * Shows the user's lucky-wheel history as a list. The fragment picks a pro or standard layout from
 * AppFlags, styles the header and empty view, then fetches history requests through LuckyApi and
 * fills the recycler with one HistoryRequestItem per result. Each item binds one record's fields
 * into its row, alternates the row tint by position, and opens the chain's explorerUrl with the
 * hash appended in WebViewActivity when the hash is tapped. Both layout choice and binding read
 * AppFlags at call time.
 */
package com.fenbefen.wallet.screen.luckywheel

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Paint
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import app.cell.CellAdapter
import app.cell.CellViewHolder
import app.config.AppFlags
import app.config.CoinType
import app.extensions.getAppColor
import app.extensions.getThemeColor
import app.midas.api.subscribeIoMainResult
import app.setup.ViewIds
import app.extensions.capitalize

import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.model.lucky.LuckyHistoryRequest
import com.fenbefen.wallet.screen.webview.WebViewActivity
import com.fenbefen.wallet.service.luckywheel.LuckyApi
import com.fenbefen.wallet.view.customviews.EmptyRecyclerView
import com.fenbefen.wallet.view.customviews.GradientTextView

class LuckyWheelHistoryFragment : LuckyWheelBaseFragment() {

    /**
     * Only the pro flag decides the screen layout; the dark theme does not change it.
     */
    override fun getLayoutId(): Int {
        return when {
            AppFlags.isProUser() -> R.layout.fragment_luckywheel_list_history_pro
            else -> R.layout.fragment_luckywheel_list_history
        }
    }

    /**
     * The view must already be inflated, since the non-null assertions throw when the view or an
     * asserted child is missing.
     */
    override fun initViews() {
        // The dark header colour applies only to non-pro users in the dark theme.
        if (!AppFlags.isProUser()) {
            if (AppFlags.isDarkThemeSelected()) {
                view?.findViewById<RelativeLayout>(ViewIds.layoutHeader)!!.setBackgroundColor(getAppColor(R.color.blue_14))
            }
        }
        view?.findViewById<GradientTextView>(ViewIds.tvTitle)!!.text = getString(R.string.history)
        view?.findViewById<ImageView>(ViewIds.ivBack)!!.setOnClickListener { onBackClicked(it) }
        // For pro users the empty view's image and title take the theme's secondary text colour;
        // the safe calls skip this when no empty view or child is set.
        if (AppFlags.isProUser()) {
            view?.findViewById<EmptyRecyclerView>(ViewIds.rvHistory)!!.emptyView?.findViewById<AppCompatImageView>(ViewIds.emptyImage)?.setColorFilter(requireContext().getThemeColor(R.attr.secondary_text_color))
            view?.findViewById<EmptyRecyclerView>(ViewIds.rvHistory)!!.emptyView?.findViewById<GradientTextView>(ViewIds.emptyTitle)?.setTextColor(requireContext().getThemeColor(R.attr.secondary_text_color))
        }
        // Only a successful result adds cells, so on failure the list stays empty. The safe call
        // skips adding when the fragment has no view by the time the result arrives.
        LuckyApi.getHistoryRequests().subscribeIoMainResult {
            it.onSuccess { res ->
                view?.findViewById<EmptyRecyclerView>(ViewIds.rvHistory)?.addCellsFrom(res) { HistoryRequestItem(it) }
            }
        }
    }

    /**
     * The clicked view is ignored; the screen just closes.
     */
    private fun onBackClicked(view: View?) {
        finish()
    }

    inner class HistoryRequestItem(val history: LuckyHistoryRequest) : CellAdapter<LuckyHistoryRequest>(history) {

        override fun getItemLayoutResId(): Int {
            return when {
                // The pro item layout needs both pro and dark theme, so pro users in light theme
                // get the standard row.
                AppFlags.isProUser() && AppFlags.isDarkThemeSelected() -> R.layout.item_luckywheel_history_request_pro
                else -> R.layout.item_luckywheel_history_request
            }
        }

        override fun bindViewHolder(holder: CellViewHolder, position: Int, context: Context, event: Any?) {
            with(holder.itemView) {
                // Rows alternate by even and odd position. For example, with dark theme and pro,
                // position 0 is black_6 and position 1 is black. With dark theme and no pro they
                // are blue_13 and blue_14. In light theme they are grey_5 and white, whatever the
                // pro flag.
                backgroundTintList = ColorStateList.valueOf(getAppColor(when {
                    AppFlags.isDarkThemeSelected() -> when {
                        AppFlags.isProUser() -> when {
                            position % 2 == 0 -> R.color.black_6
                            else -> R.color.black
                        }
                        else -> when (position % 2) {
                            0 -> R.color.blue_13
                            else -> R.color.blue_14
                        }
                    }
                    else -> when {
                        position % 2 == 0 -> R.color.grey_5
                        else -> R.color.white
                    }
                }))
                findViewById<GradientTextView>(ViewIds.tvChain).text = history.chain
                findViewById<TextView>(ViewIds.tvStatus).text = history.status.capitalize()
                // toPlainString prints the price without exponent notation.
                findViewById<TextView>(ViewIds.tvPrice).text = history.price.toPlainString()
                findViewById<TextView>(ViewIds.tvAmount).text = history.amount.toString()
                findViewById<TextView>(ViewIds.tvTxHash).text = history.txHash
                // OR-ing the flag adds the underline while keeping the paint's existing flags.
                findViewById<TextView>(ViewIds.tvTxHash).paintFlags = findViewById<TextView>(ViewIds.tvTxHash).paintFlags or Paint.UNDERLINE_TEXT_FLAG
                findViewById<TextView>(ViewIds.tvTxHash).setOnClickListener {
                    // CoinType.valueOf needs chain to match an enum constant name exactly,
                    // otherwise it throws IllegalArgumentException.
                    WebViewActivity.start(context, CoinType.valueOf(history.chain).explorerUrl + history.txHash)
                }
                // A null createAt shows as an empty field.
                findViewById<TextView>(ViewIds.tvCreateAt).text = history.createAt ?: ""
                // Each label is its localized string with a colon appended.
                findViewById<TextView>(ViewIds.tvChainLabel).text = context.getString(R.string.txt_chain) + ":"
                findViewById<TextView>(ViewIds.tvAmountLabel).text = context.getString(R.string.txt_amount) + ":"
                findViewById<TextView>(ViewIds.tvCreateAtLabel).text = context.getString(R.string.txt_create_at) + ":"
                findViewById<TextView>(ViewIds.tvPriceLabel).text = context.getString(R.string.price) + ":"
                findViewById<TextView>(ViewIds.tvStatusLabel).text = context.getString(R.string.status) + ":"
                findViewById<TextView>(ViewIds.tvTxHashLabel).text = context.getString(R.string.txt_tx_hash) + ":"
            }
        }
    }

    companion object {

    }
}
