/*
 * Shows the user's lucky-wheel prize history as a paged list, with a menu to claim all waiting
 * prizes or set up auto-claim. onStart resets pageIndex to 1 and loads the first page of 20.
 * PagingHelper then calls back through isLoading, isLastPage and onLoadMore to fetch later pages
 * as the list scrolls. Each loaded page recomputes hasClaimAll, which decides whether the menu
 * offers claim all. The inner HistoryItem cell binds one prize row, striping its background by
 * position and styling the claim button by status.
 */
package com.fenbefen.wallet.screen.luckywheel

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.os.Bundle
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import app.midas.api.subscribeIoMainResult
import app.orderlist.BottomSheetDialog
import app.cell.CellAdapter
import app.cell.CellViewHolder
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.DropDown
import com.fenbefen.wallet.model.lucky.LuckyClaimStatus
import com.fenbefen.wallet.model.lucky.LuckyHistory
import com.fenbefen.wallet.service.luckywheel.LuckyApi
import com.fenbefen.wallet.view.customviews.GradientTextView
import app.config.AppFlags
import decoration.DividerDecoration
import app.approve.DialogType
import app.extensions.DailyGlideProvider
import app.extensions.getAppColor
import app.extensions.getThemeColor
import app.extensions.hide
import app.extensions.navigateSlide
import app.extensions.show
import app.extensions.showError
import app.extensions.showMessageDialog
import kotlinx.android.synthetic.main.fragment_luckywheel_list_prize.*
import kotlinx.android.synthetic.main.item_luckywheel_history.view.*
import paging.PagingHelper

class LuckyWheelPrizeFragment : LuckyWheelBaseFragment(), PagingHelper.LoadMoreListener {

    /**
     * Distinct hint texts of the claimable prizes, assigned only by claimAll, so reading it before
     * claimAll has run throws.
     */
    lateinit var type: List<String>
    /**
     * One-based index of the next page to request; reload and onStop set it back to 1.
     */
    private var pageIndex = 1
    /**
     * Becomes true once a page comes back with fewer than 20 items, telling the pager to stop
     * asking for more.
     */
    private var isLastPage = false
    /**
     * Set while a history request is in flight so that overlapping onLoadMore and reload calls do
     * not start a second request.
     */
    private var loading = false
    /**
     * True when at least one loaded prize has status CLAIM and a non-empty hint; showClaimMenu
     * reads it.
     */
    private var hasClaimAll = false

    override fun getLayoutId(): Int {
        return if (AppFlags.isProUser()) {
            R.layout.fragment_luckywheel_list_prize_pro
        } else {
            R.layout.fragment_luckywheel_list_prize
        }
    }

    override fun initViews() {
        if (!AppFlags.isProUser() && AppFlags.isDarkThemeSelected()) {
            rlHeader.setBackgroundColor(getAppColor(R.color.blue_14))
        }
        // Registers this fragment as the load-more listener, so the paging overrides below decide
        // when loadHistory runs.
        PagingHelper.attach(rvPrize, this)
            .setThreshold(2)
            .setLoadingItemEnabled(true)
            .setItemDecoration(DividerDecoration())
            .build()
        ivClose.setOnClickListener { finish() }
        ivMenu.setOnClickListener { showClaimMenu() }

        if (AppFlags.isProUser()) {
            // The pro layout must supply an empty view on rvPrize; the !! throws if it is absent.
            rvPrize.emptyView!!.findViewById<AppCompatImageView>(R.id.emptyImage)
                .setColorFilter(requireContext().getThemeColor(R.attr.secondary_text_color))
            rvPrize.emptyView!!.findViewById<GradientTextView>(R.id.emptyTitle)
                .setTextColor(requireContext().getThemeColor(R.attr.secondary_text_color))
        }
    }

    override fun isLoading() = loading

    override fun onLoadMore() {
        loadHistory()
    }

    override fun isLastPage() = isLastPage

    private fun showClaimMenu() {
        val menu = mutableListOf<String>()
        if (hasClaimAll) menu += getString(R.string.claim_all)
        menu += getString(R.string.auto_claim)

        // Clicks are matched by label text rather than position, because the claim all entry
        // shifts auto claim to position 1 only when it is present.
        DropDown.Builder(requireContext(), menu)
            .setItemBinder { token, view ->
                view.findViewById<GradientTextView>(R.id.tvDropdownItem)
                    .setTextColor(requireContext().getThemeColor(R.attr.secondary_text_color))
                view.findViewById<GradientTextView>(R.id.tvDropdownItem)
                    .background.setColorFilter(requireContext().getThemeColor(R.attr.color_background), PorterDuff.Mode.SRC_IN)
            }
            .setAnchor(ivMenu)
            .setOnItemClickListener { _, _, position, _ ->
                if (menu[position] == getString(R.string.claim_all)) {
                    claimAll()
                } else {
                    autoClaim()
                }
            }
            .build()
            .show()
    }

    private fun autoClaim() {
        // Each result pair holds a chain code and an address, and an empty address marks a chain
        // without one yet.
        subscribeIoMainResult(LuckyApi.getAutoClaimAddresses()) { result ->
            result.onSuccess { result ->
                // Mark chains that already have an address with a check sign
                val labels = result.map { address ->
                    if (address.second.isNotEmpty()) address.first + " (\u2713)" else address.first
                }
                // Waits until the fragment is started before building the sheet, so a result that
                // arrives while it is stopped is not shown until then.
                lifecycleScope.launchWhenStarted {
                    BottomSheetDialog.Builder(childFragmentManager)
                        .setItems(labels)
                        .setItemClickListener { value, index ->
                            val bundle = Bundle()
                            // Labels are built in the same order as result, so the clicked index
                            // picks the matching pair.
                            bundle.putString("ADDRESS", result[index].second)
                            bundle.putString("CODE_CHAIN", result[index].first)
                            findNavController()
                                .navigateSlide(R.id.action_dailySpinListPrizeFragment_to_dailySpinAutoClaimFragment, bundle)
                        }
                        .build()
                }
            }
            result.exceptionOrNull()?.let { showError(it, childFragmentManager) }
        }
    }

    private fun claimAll() {
        // Hint texts of the prizes with status 0 that carry a hint
        type = rvPrize
            .allCells
            .mapNotNull { it.item as? LuckyHistory }
            .filter { it.hint?.text.isNullOrEmpty().not() && it.status == LuckyClaimStatus.CLAIM.status }
            .groupBy { it.hint?.text }
            .keys
            .toList()
            .filterNotNull()
        when {
            // Example: claimable hints A, A and B give type [A, B] and a chooser sheet, while A
            // alone opens address selection at once. No hints does nothing. Passes -1 in place of
            // a single prize id.
            type.size == 1 -> LuckyWheelSelectAddressActivity.start(requireContext(), -1, type[0])
            type.size > 1 -> BottomSheetDialog.Builder(childFragmentManager)
                .setItems(type)
                .setItemClickListener { _, index ->
                    LuckyWheelSelectAddressActivity.start(requireContext(), -1, type[index])
                }
                .build()
        }
    }

    private fun loadHistory() {
        // A page already loading wins, and a call made meanwhile is dropped rather than queued.
        if (isLoading()) return
        loading = true
        // Captured so the callback can detect that reload or onStop reset pageIndex during the
        // request.
        val requestedPage = pageIndex
        subscribeIoMainResult(LuckyApi.getHistory(requestedPage, 20)) { result ->
            if (requestedPage != pageIndex) {
                // The index was reset while this page was loading, so fetch from the current index.
                loading = false
                // Example: page 3 is in flight, then onStop and onStart reset the index to 1 and
                // reload returns early. When page 3 arrives, 3 differs from 1, so it is discarded
                // and page 1 is fetched.
                loadHistory()
                return@subscribeIoMainResult
            }
            // A full page of 20 items means more may follow, while 13 marks the last page.
            result.onSuccess { page ->
                isLastPage = page.size < 20
                // Page 1 replaces every cell, which clears stale rows after a reload, and later
                // pages append.
                if (pageIndex > 1) {
                    rvPrize.addCellsFrom(page, this::HistoryItem)
                } else {
                    rvPrize.setCells(page.map { HistoryItem(it) })
                }
                // The index only advances on success, so a failed page is requested again on the
                // next load.
                pageIndex++

                hasClaimAll = rvPrize
                    .allCells
                    .mapNotNull { it.item as? LuckyHistory }
                    .filter { it.hint?.text.isNullOrEmpty().not() && it.status == LuckyClaimStatus.CLAIM.status }
                    .size > 0
            }
            // Cleared on success and failure alike, otherwise a single error would block all
            // further loading.
            loading = false
        }
    }

    private fun reload() {
        pageIndex = 1
        loadHistory()
    }

    override fun onStart() {
        super.onStart()
        // Refetches from page 1 each time the fragment becomes visible, so statuses changed
        // elsewhere show up.
        reload()
    }

    override fun onStop() {
        super.onStop()
        // Resetting here makes an in-flight request from before the stop look stale when it
        // returns.
        pageIndex = 1
    }

    /**
     * Binds one prize row, and reads theme flags and fragment colours through the enclosing
     * fragment.
     */
    inner class HistoryItem(private val prize: LuckyHistory) : CellAdapter<LuckyHistory>(prize) {

        override fun getLayoutId(): Int = R.layout.item_luckywheel_history

        override fun bind(holder: CellViewHolder, position: Int, context: Context, payload: Any?) {
            val view = holder.itemView
            // Even positions take the first colour of each pair, producing alternating stripes per
            // theme.
            view.setBackgroundTintList(
                ColorStateList.valueOf(
                    if (AppFlags.isDarkThemeSelected()) {
                        if (AppFlags.isProUser()) {
                            getAppColor(if (position % 2 == 0) R.color.black_6 else R.color.black)
                        } else {
                            getAppColor(if (position % 2 == 0) R.color.blue_13 else R.color.blue_14)
                        }
                    } else {
                        getAppColor(if (position % 2 == 0) R.color.grey_5 else R.color.white)
                    }
                ))
            view.tvPrizeContent.text = prize.prize
            view.tvPrizeHint.text = prize.title
            DailyGlideProvider.createDailyGlideRequest(context)
                .load(prize.image)
                .into(view.ivImage)
            view.tvTimeCreate.text = prize.createAt
            // Shown on every bind because a reused row view may still be hidden from an earlier
            // CLAIMED prize.
            view.rl_claim.show()
            when (prize.status) {
                LuckyClaimStatus.CLAIM.status -> {
                    view.btnClaim.text = context.getString(R.string.claim)
                    if (AppFlags.isProUser()) {
                        view.ivIcon.setBackgroundResource(R.drawable.btn_yellow_luckywheel_pro)
                    } else {
                        view.ivIcon.setBackgroundResource(R.drawable.btn_yellow_luckywheel)
                    }

                }
                LuckyClaimStatus.CLAIMED.status -> view.rl_claim.hide()
                LuckyClaimStatus.PENDING.status -> {
                    view.btnClaim.text = view.context.getString(R.string.pending)
                    view.ivIcon.setBackgroundResource(R.drawable.btn_grey_luckywheel)
                }
                LuckyClaimStatus.PROCESSING.status -> {
                    view.btnClaim.text = view.context.getString(R.string.processing)
                    view.ivIcon.setBackgroundResource(R.drawable.btn_grey_luckywheel)
                }
            }
            // Only CLAIM opens address selection with this prize's id and hint, and PROCESSING
            // shows a warning. Other statuses ignore the tap.
            view.btnClaim.setOnClickListener {
                if (prize.status == LuckyClaimStatus.CLAIM.status) {
                    LuckyWheelSelectAddressActivity.start(context, prize.id, prize.hint?.text)
                } else if (prize.status == LuckyClaimStatus.PROCESSING.status) {
                    showMessageDialog(
                        getString(R.string.luckywheel_claim_processing),
                        childFragmentManager,
                        DialogType.WARNING
                    )
                }
            }
        }

    }

    companion object

}
