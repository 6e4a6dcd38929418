/*
 * Shows a filterable, paged list of events in a dialog fragment. The filters are the symbol text,
 * a category from a drop-down, and a start and end date. Any filter change calls loadEvents(true),
 * which fetches page 1 and replaces the adapter's rows, while PagingHelper calls loadEvents(false)
 * to append the next page. The loading, finished and page fields are shared by these paths:
 * loading blocks overlapping requests, and finished tells the pager when to stop.
 */
package app.event

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.config.DateFormats
import app.event.list.EventRepository
import app.extensions.debouncedTextChanges
import app.extensions.showError
import app.settings.DateUtils
import app.settings.DatePickerHelper
import app.setup.ViewIds
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseRxDialogFragment
import com.fenbefen.wallet.base.DropDown
import decoration.DividerDecoration
import paging.PagingHelper
import java.util.Calendar
import java.util.Calendar.HOUR_OF_DAY
import java.util.Calendar.MINUTE
import java.util.Calendar.WEEK_OF_YEAR

class EventListFragment : BaseRxDialogFragment(), View.OnClickListener {

    /**
     * Cleared when a page succeeds with more pages left; set again on the last page or on an
     * error, and the pager reads it as end reached.
     */
    var finished = true
    /**
     * Next page to request, counted from 1.
     */
    var page = 1
    var paginator: PagingHelper? = null
    private var categoryDropDown: DropDown<String>? = null
    /**
     * Set while a request is in flight; loadEvents returns at once while it is set, so a filter
     * change made during a load is dropped rather than queued.
     */
    var loading = false

    var eventAdapter = EventListAdapter()



    /**
     * Start is held at 00:00 of its day and end at 23:59 of its day; both are null until
     * setupDateFilters runs.
     */
    var timeStart: Calendar? = null
    var timeEnd: Calendar? = null

    companion object Factory {
        fun newInstance(): Fragment = EventListFragment()

    }

    private fun showCategoryDropDown() {
        categoryDropDown?.show()
    }



    /**
     * page == 1 is passed to updateData as the clear flag, so the first page replaces the rows and
     * later pages append.
     */
    private fun loadEvents(reset: Boolean) {
        if (loading) {
            return
        }

        if (reset) {
            page = 1
        }

        val symbol = requireView().findViewById<EditText>(ViewIds.edtSymbols).text.toString()

        val category = requireView().findViewById<TextView>(ViewIds.tvCategory).text.toString()

        // These non-null assertions need setupDateFilters to have run first, which onContextReady
        // ensures.
        val start = timeStart!!.time.time

        val end = timeEnd!!.time.time
        
        loading = true
        subscribeResult(EventRepository.getEvents(symbol, category, start, end, page)) { result ->
            if (result.isSuccess) {
                val pageData = result.getOrThrow()
                eventAdapter.updateData(pageData.data, page == 1)

                // Last page reached: stop paging, otherwise advance to the next page
                if (page >= pageData.totalPage) {
                    // With totalPage 3, pages 1 and 2 succeed and advance page to 2 and then 3.
                    // Page 3 meets page >= totalPage, so page goes back to 1, finished becomes
                    // true and the pager is told there is no more.
                    page = 1
                    finished = true
                    paginator?.setHasMore(false)
                } else {
                    page++
                    finished = false
                }
            }
            // On failure the error is shown and paging is marked finished, so the pager stops
            // asking for more; the page number is left unchanged.
            result.exceptionOrNull()?.let {
                showError(it, childFragmentManager)

                finished = true
            }

            // Cleared after both outcomes so the next request can start.
            loading = false
        }
    }

    private fun setupCategoryDropDown() {
        val categories = EventRepository.categories

        // Picking a category writes it into tvCategory, which loadEvents reads as the filter, and
        // then reloads from page 1.
        categoryDropDown = DropDown.Builder(requireContext(), categories)
            .anchor(requireView().findViewById<View>(ViewIds.tvCategory))
            .onItemSelected { _, _, position, _ ->
                run {
                    requireView().findViewById<TextView>(ViewIds.tvCategory).text = categories[position]
                    loadEvents(true)
                }
            }.build()
    }

    private fun setupDateFilters() {
        // The default range runs from today at 00:00 to 23:59 one week later; for example, a
        // Monday start gives an end on the following Monday.
        timeStart = Calendar.getInstance()

        timeStart?.set(HOUR_OF_DAY, 0)

        timeStart?.set(MINUTE, 0)

        timeEnd = Calendar.getInstance()

        timeEnd?.set(HOUR_OF_DAY, 23)

        timeEnd?.set(MINUTE, 59)

        timeEnd?.add(WEEK_OF_YEAR, 1)

        requireView().findViewById<TextView>(ViewIds.tvTimeStart).text =
            DateUtils.formatDate(
                timeStart!!.time,
                DateFormats.dateFormat
            )

        requireView().findViewById<TextView>(ViewIds.tvTimeEnd).text =
            DateUtils.formatDate(
                timeEnd!!.time,
                DateFormats.dateFormat
            )

        requireView().findViewById<TextView>(ViewIds.tvTimeStart).setOnClickListener(this)
        requireView().findViewById<TextView>(ViewIds.tvTimeEnd).setOnClickListener(this)
    }

    override fun onContextReady(context: Context) {
        requireView().findViewById<RecyclerView>(ViewIds.rvEvents).adapter = eventAdapter

        requireView().findViewById<TextView>(ViewIds.tvCategory).text = EventRepository.categories[0]

        requireView().findViewById<LinearLayout>(ViewIds.llCategory).setOnClickListener(this)

        // Typing reloads from page 1 only after 500 ms without changes; the subscription is kept
        // in disposables with the fragment's other subscriptions.
        val searchEv = requireView().findViewById<EditText>(ViewIds.edtSymbols).debouncedTextChanges(500).subscribe { loadEvents(true) }

        disposables.add(searchEv)

        // The dates must be set before the first loadEvents, which dereferences them.
        setupDateFilters()

        loadEvents(true)

        setupCategoryDropDown()

        // paginator stays null until this line, which is why loadEvents reaches it through a safe
        // call.
        paginator = PagingHelper.create(requireView().findViewById(ViewIds.rvEvents), pageCallback)
            .threshold(2)
            .enabled(true)
            .decorator(DividerDecoration())
            .build()
    }

    private val pageCallback = object : PagingHelper.LoadMoreListener {
        // Exposes the fragment's own loading and finished flags to the pager, so paging follows
        // the same state that loadEvents updates.
        override fun isLoadingMore(): Boolean = loading
        override fun isEndReached(): Boolean = finished

        override fun loadMore() {
            loadEvents(false)
        }
    }



    override fun getLayoutId(): Int = R.layout.fragment_event


    override fun onClick(v: View?) {
        when (v?.id) {
            (R.id.llCategory) -> {
                showCategoryDropDown()
            }
            (R.id.tvTimeStart) -> {
                // The start picker is given the current end date as its maxDate, and the chosen
                // day is set to 00:00 before reloading.
                DatePickerHelper.showDatePicker(timeStart, maxDate = timeEnd, context = requireContext()) {
                    timeStart = it

                    timeStart?.set(HOUR_OF_DAY, 0)

                    timeStart?.set(MINUTE, 0)

                    requireView().findViewById<TextView>(ViewIds.tvTimeStart).text = DateUtils.formatDate(timeStart!!.time, DateFormats.dateFormat)

                    loadEvents(true)
                }
            }
            (R.id.tvTimeEnd) -> {
                // limiter is one week from the current moment and is passed to the end picker
                // together with timeStart.
                val limiter = Calendar.getInstance().apply {
                    add(Calendar.WEEK_OF_YEAR, 1)
                }

                DatePickerHelper.showDatePicker(timeEnd, timeStart, limiter, requireContext()) {
                    timeEnd = it

                    // The chosen end day is set to 23:59, so events later that day stay in range.
                    timeEnd?.set(HOUR_OF_DAY, 23)

                    timeEnd?.set(MINUTE, 59)

                    requireView().findViewById<TextView>(ViewIds.tvTimeEnd).text = DateUtils.formatDate(timeEnd!!.time, DateFormats.dateFormat)

                    loadEvents(true)
                }
            }
        }
    }

}
