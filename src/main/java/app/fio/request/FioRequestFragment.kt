/*
 * Shows a paged list of FIO requests for one status (pending, sent or completed), loaded through
 * FioApi 20 at a time and drawn as RequestCell rows. onContextReady wires the create button, cell
 * taps, auto load-more and pull-to-refresh, then starts the first loadRequests. The loads share
 * offset, requests and hasMore: load-more appends the next page, while onRefresh and the sticky
 * RefreshEvent reset offset to 0 so the next result replaces the list. Tapping a row opens
 * FioCreateRequestActivity for that request, and the create button first resolves which of the
 * user's FIO addresses to use.
 */
package app.fio.request

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.approve.AlertDialogFragment
import app.approve.DialogType
import app.chart.view.applyGradient
import app.cell.CellAdapter
import app.cell.CellViewHolder
import app.config.AppFlags
import app.config.DateFormats
import app.extensions.getThemeColor
import app.extensions.loadImageInto
import app.fio.FioApi
import app.midas.api.subscribeIoMainResult
import app.orderlist.BottomSheetDialog
import paging.PagingHelper.LoadMoreListener
import app.settings.DateUtils
import app.settings.registerEventBus
import app.settings.unregisterEventBus
import app.setup.ViewIds
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseFragment
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.screen.fio.FioCreateRequestActivity
import com.fenbefen.wallet.screen.fio.FioRequestStatus
import java.util.Locale
import kotlinx.android.synthetic.main.fragment_fio_request.*
import midas.shareView.chains.fio.FioRequest
import midas.shareView.chains.fio.FioRequestState
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

// A simple [Fragment] subclass.
// Use the [FioRequestFragment.createInstance] factory method to
// create an instance of this fragment.
class FioRequestFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * The status is stored as an ordinal under the class-name key. If arguments exist but lack
     * that key, the -1 sentinel becomes null and !! throws. Only a fragment with no arguments at
     * all falls back to PENDING.
     */
    val requestType: FioRequestStatus by lazy {
        arguments?.let { args ->
            args.getInt(FioRequestStatus::class.java.name, -1)
                .takeIf {
                    it != -1
                }?.let {
                    FioRequestStatus.values()[it]
                }!!
        } ?: FioRequestStatus.PENDING
    }

    /**
     * Paging position shared by loadRequests and onRefresh. An offset of 0 means the next result
     * replaces the list instead of being appended.
     */
    var offset = 0
    val pageSize = 20
    var requests = mutableListOf<FioRequest>()
    /**
     * Read by the load-more listener's isLastPage. It is cleared when a page adds nothing new or a
     * load fails, and set again only by onRefresh.
     */
    var hasMore = true

    /**
     * Posted on the event bus to make this list reload from the first page.
     */
    object RefreshEvent

    private fun loadRequests() {
        val request = when (requestType) {
            FioRequestStatus.PENDING -> FioApi.getPendingRequests(pageSize, offset)
            FioRequestStatus.SENT -> FioApi.getSentRequests(pageSize, offset)
            FioRequestStatus.COMPLETED -> FioApi.getCompletedRequests(pageSize, offset)
        }

        request.subscribeIoMainResult { result ->
            result.onSuccess {
                if (offset == 0) {
                    requests = it.toMutableList()
                    cvFioRequests?.setCells(requests.map { RequestCell(it) })
                } else {
                    // New items are found by set difference with FioRequest equality, so repeats
                    // are dropped. For example, if 20 are loaded and the next page returns those
                    // same 20, more is empty and paging stops.
                    val more = it.toSet().minus(requests)
                    if (more.isNotEmpty()) {
                        requests.addAll(more)
                        cvFioRequests?.addCellsFrom(more) { RequestCell(it) }
                    } else {
                        hasMore = false
                        cvFioRequests?.hideLoadingMore()
                    }
                }
                // Runs after both the replace and append paths so the load-more footer never stays
                // visible.
                cvFioRequests?.hideLoadingMore()
                // The offset grows by pageSize, so the calls ask for offsets 0, 20, 40 and so on.
                offset += pageSize
            }.onFailure {
                // A failed first page or refresh empties the list. A failure at any offset stops
                // further paging until a refresh.
                if (offset == 0) {
                    requests.clear()
                    cvFioRequests?.setCells(requests.map { RequestCell(it) })
                }
                hasMore = false
                cvFioRequests?.hideLoadingMore()
            }

            // Runs after success and failure alike, so a pull-to-refresh always finishes.
            srlFioRequest?.isRefreshing = false // hides the refreshing indicator
        }
    }


    private fun onCreateClicked(view: View) {
        showAddressPicker()
    }

    private fun onRequestClicked(request: FioRequest) {
        FioCreateRequestActivity.start(requireContext(), request, requestType)
    }

    private fun showAddressPicker() {
        val addresses = FioApi.fioAddresses

        // The number of owned FIO addresses decides the flow: with none a warning is shown, with
        // one the create screen opens directly, and with more the user picks from a bottom sheet.
        when (addresses.size) {
            0 -> {
                AlertDialogFragment.Builder(childFragmentManager)
                    .setType(DialogType.WARNING)
                    .setMessage(getString(R.string.fio_address_require))
                    .build()
            }
            1 -> {
                FioCreateRequestActivity.start(requireContext(), addresses[0].fioAddress)
            }
            else -> {
                BottomSheetDialog.Builder(childFragmentManager)
                    .setItems(addresses.map { it.fioAddress })
                    .setItemClickListener { item, _ ->
                        FioCreateRequestActivity.start(requireContext(), item!!)
                    }.build()
            }
        }
    }

    /**
     * Binds one FioRequest into a row. The layout and colours switch on the pro flag, and some
     * text depends on the fragment's requestType.
     */
    inner class RequestCell(private val fioRequest: FioRequest) : CellAdapter<FioRequest>(fioRequest) {
        override fun getLayoutId(): Int {
            return if (AppFlags.isProUser()) R.layout.item_fio_request_pro else R.layout.item_fio_request
        }

        override fun bindViewHolder(viewHolder: CellViewHolder, position: Int, context: Context, payload: Any?) {

            val request = getRequest()
            val token = Token.findBySymbolAndChain(request.symbol, request.chainCode)
            token?.let {
                // The chain badge is hidden for a chain's own coin and shown for tokens on a
                // chain. If no Token matches the symbol and chain, both icons are left as they
                // are.
                viewHolder.containerView?.findViewById<View>(ViewIds.imvChain)!!.visibility = if (it.isChain) View.GONE else View.VISIBLE
                viewHolder.containerView?.findViewById<ImageView>(ViewIds.ivCoin)!!.loadImageInto(it.logo, placeholder = R.drawable.ic_coindefault)
                val parentToken = Token.findByCode(it.chain)
                viewHolder.containerView?.findViewById<ImageView>(ViewIds.imvChain)!!.loadImageInto(url = parentToken!!.logo, placeholder = R.drawable.ic_coindefault)
            }
            viewHolder.containerView?.findViewById<TextView>(ViewIds.tvTitle)!!.text = request.memo

            // Shows the counterparty's address. For PENDING the payee is shown unless the user
            // owns it, then the payer; the other lists do the reverse. For example, if the user
            // owns a@x, a pending request with payee b@y and payer a@x shows b@y.
            viewHolder.containerView?.findViewById<TextView>(ViewIds.tvAddress)!!.text = with(requestType) {
                val addresses = FioApi.fioAddresses.map { it.fioAddress }

                when (this) {
                    FioRequestStatus.PENDING -> request.payeeFioAddress.takeUnless { addresses.contains(it) } ?: request.payerFioAddress
                    else -> request.payerFioAddress.takeUnless { addresses.contains(it) } ?: request.payeeFioAddress
                }
            }
            viewHolder.containerView?.findViewById<ImageView>(ViewIds.ivStatus)!!.setImageResource(
                if (request.status.uppercase(Locale.getDefault()) == FioRequestState.REQUESTED.name) {
                    if (AppFlags.isProUser()) R.drawable.ic_time_pro else R.drawable.ic_time_grey
                } else {
                    if (AppFlags.isProUser()) R.drawable.ic_warning_wallet else R.drawable.circular_textview
                })
            // The status icon is hidden only when the status matches SENT_TO_BLOCKCHAIN, ignoring
            // case.
            viewHolder.containerView?.findViewById<ImageView>(ViewIds.ivStatus)!!.visibility =
                if (request.status.equals(FioRequestState.SENT_TO_BLOCKCHAIN.name, ignoreCase = true)) View.GONE else View.VISIBLE
            viewHolder.containerView?.findViewById<TextView>(ViewIds.tvAmount)!!.text = request.amount
            viewHolder.containerView?.findViewById<TextView>(ViewIds.tvTime)!!.text = DateUtils.formatTimestamp(request.timeStamp, DateFormats.instance.dateFormat)

            // For completed requests, money received (the payee is one of the user's addresses)
            // shows in increase colours. Money paid shows in decrease colours with a leading minus
            // sign.
            if (requestType == FioRequestStatus.COMPLETED) {
                if ((FioApi.fioAddresses.map { it.fioAddress }).contains(request.payeeFioAddress)) {
                    if (AppFlags.isProUser()) {
                        viewHolder.containerView?.findViewById<TextView>(ViewIds.tvAmount)!!.applyGradient(requireContext().getThemeColor(R.attr.color_increase), requireContext().getThemeColor(R.attr.color_increase_light))
                    } else {
                        viewHolder.containerView?.findViewById<TextView>(ViewIds.tvAmount)!!.setTextColor(requireContext().getColor(R.color.green_1))
                    }
                    viewHolder.containerView?.findViewById<TextView>(ViewIds.tvAmount)!!.text = request.amount
                } else {
                    if (AppFlags.isProUser()) {
                        viewHolder.containerView?.findViewById<TextView>(ViewIds.tvAmount)!!.applyGradient(requireContext().getThemeColor(R.attr.color_decrease_light), requireContext().getThemeColor(R.attr.color_decrease))
                    } else {
                        viewHolder.containerView?.findViewById<TextView>(ViewIds.tvAmount)!!.setTextColor(requireContext().getColor(R.color.red))
                    }
                    viewHolder.containerView?.findViewById<TextView>(ViewIds.tvAmount)!!.text = "-${request.amount}"
                }
            } else {
                // Requests that are not completed use the primary colour at both ends of the
                // gradient, which gives a solid colour.
                viewHolder.containerView?.findViewById<TextView>(ViewIds.tvAmount)!!.applyGradient(requireContext().getThemeColor(R.attr.color_primary), requireContext().getThemeColor(R.attr.color_primary))
            }
        }

        fun getRequest() = fioRequest
    }

    override fun getLayoutId() = if (AppFlags.isProUser()) R.layout.fragment_fio_request_pro else R.layout.fragment_fio_request

    override fun onContextReady(context: Context) {
        // New requests can only be created from the SENT list.
        btnCreate.visibility = if (requestType == FioRequestStatus.SENT) View.VISIBLE else View.GONE

        btnCreate.setOnClickListener(::onCreateClicked)

        loadRequests()
        cvFioRequests.setOnCellClickListener(::onRequestClicked)
        // Load-more is triggered when the list comes within 4 cells of its end.
        cvFioRequests.setAutoLoadMoreThreshold(4)
        cvFioRequests.setOnLoadMoreListener(object : LoadMoreListener {
            override fun onLoadMore() {
                cvFioRequests.showLoadingMore()
                loadRequests() // retrieve and append the next page of items
            }

            override fun isLastPage() = !hasMore
        })
        srlFioRequest.setOnRefreshListener(this)
        registerEventBus()
    }

    /**
     * Resetting offset and hasMore before loading makes the result replace the current list and
     * turns paging back on.
     */
    override fun onRefresh() {
        offset = 0
        hasMore = true
        cvFioRequests?.hideLoadingMore()
        loadRequests()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the registerEventBus call in onContextReady.
        unregisterEventBus()
    }

    companion object Factory {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment FioRequestFragment.
         */
        fun createInstance(type: FioRequestStatus) =
            FioRequestFragment().apply {
                arguments = Bundle().apply {
                    // Written under the same key and as the same ordinal that requestType reads
                    // back.
                    putInt(FioRequestStatus::class.java.name, type.ordinal)
                }
            }
    }

    /**
     * Because the event is sticky, the bus delivers an already posted RefreshEvent as soon as the
     * fragment registers. The list then refreshes right after its first load starts.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onRefreshFioSuccess(refreshEvent: RefreshEvent) {
        onRefresh()
    }
}
