/*
 * Shows the user's badges in a grid together with a section index list, both filled from the same
 * item list that BadgesViewModel publishes through LiveData. initViews builds the two
 * RecyclerViews and wires the clicks, and it posts the refresh task so loading starts only after
 * setup has finished. Observers for loading, errors and items are attached only in onToggled,
 * where the toggle position picks the full list or the detail list. Tapping a section scrolls the
 * grid to that section, and tapping a badge opens a detail fragment over the grid's current data.
 * The mode button switches the adapter's column layout and swaps the icon, and on the pro layout
 * the background as well.
 */
package com.fenbefen.wallet.screen.badges

import adapter.ItemClickListener
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.swap.badges.BadgeDetailFragment
import app.swap.badges.BadgeSectionAdapter
import app.swap.badges.BadgesAdapter
import app.swap.badges.BadgesViewModel
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseActivity
import com.fenbefen.wallet.view.customviews.SlidingToggleSwitchView
import app.config.AppFlags
import app.extensions.getThemeColor
import app.extensions.logError
import badges.BadgesDetail
import kotlin.Triple
import app.settings.Logger
import app.setup.ViewIds

class BadgesActivity : BaseActivity(), View.OnClickListener, SlidingToggleSwitchView.OnToggleListener {
    
    /**
     * Handler bound to the thread that creates the activity; refreshTask is posted here and
     * removed in onDestroy, so a pending load does not run after the activity is destroyed.
     */
    private val handler = Handler()
    
    private lateinit var layoutManager: GridLayoutManager

    private lateinit var gridAdapter: BadgesAdapter

    private lateinit var listAdapter: BadgeSectionAdapter


    /**
     * Created on first use and scoped to this activity, so the same ViewModel and its LiveData
     * survive configuration changes.
     */
    private val viewModel by lazy { ViewModelProvider(this).get(BadgesViewModel::class.java) }

    private fun setupGridList() {
        // Starts with three columns; the adapter receives this same layout manager below.
        layoutManager = GridLayoutManager(this, 3)

        findViewById<RecyclerView>(ViewIds.rvBadges).layoutManager = layoutManager

        gridAdapter = BadgesAdapter(layoutManager, listener = object : ItemClickListener<Any> {
            override fun onItemClick(item: Any, position: Int) {
                // The grid list also carries non-badge entries such as the section Triples, so any
                // item that is not a BadgesDetail is ignored.
                val badge = item as? BadgesDetail ?: return
                BadgeDetailFragment(badge, gridAdapter.getData()).show(supportFragmentManager, null)
            }

        })

        findViewById<RecyclerView>(ViewIds.rvBadges).adapter = gridAdapter
    }

    private fun setupListAdapter() {

        // The pro layout lays the section index out in three columns, the standard one as a single
        // column.
        val spanCount = if (AppFlags.isProUser()) 3 else 1
        findViewById<RecyclerView>(ViewIds.rvBadgeSections).layoutManager = GridLayoutManager(this, spanCount)

        findViewById<RecyclerView>(ViewIds.rvBadgeSections).setHasFixedSize(true)

        listAdapter = BadgeSectionAdapter(object : ItemClickListener<Any> {
            override fun onItemClick(item: Any, position: Int) {
                // Section entries hold the grid position of their first badge
                scrollToPositionSafely((item as Triple<*, *, *>).third as Int)
            }
        })

        findViewById<RecyclerView>(ViewIds.rvBadgeSections).adapter = listAdapter
    }

    /**
     * Delegates to the ViewModel; the results reach the adapters only through the observers
     * registered in onToggled.
     */
    private fun refreshData() = viewModel.loadBadges()

    private fun onRefreshingChanged(loading: Boolean) {
        findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh).isRefreshing = loading
    }

    private fun handleError(error: Throwable) {
        error.logError()
    }

    private fun showAllBadges(items: List<Any>?) {
        items?.let {
            gridAdapter.updateData(it)
            // Both adapters are fed from the same list. The section list keeps only Triple entries,
            // and a null list leaves both adapters unchanged.
            listAdapter.setItems(it.filterIsInstance<Triple<*, *, *>>())
        }
    }

    /**
     * Same handling as showAllBadges; the two differ only in which LiveData calls them.
     */
    private fun showFilteredBadges(items: List<Any>?) {
        items?.let {
            gridAdapter.updateData(it)
            listAdapter.setItems(it.filterIsInstance<Triple<*, *, *>>())
        }
    }



    private val refreshTask = Runnable {
        refreshData()
    }

    /**
     * GridLayoutManager extends LinearLayoutManager, so the grid takes the first branch and pins
     * the target row at the top with no offset. Other managers only scroll it into view, and any
     * exception from a bad position is logged at debug level and swallowed.
     */
    private fun scrollToPositionSafely(position: Int) {
        try {
            val layoutManager = findViewById<RecyclerView>(ViewIds.rvBadges).layoutManager
            if (layoutManager is LinearLayoutManager) {
                layoutManager.scrollToPositionWithOffset(position, 0)
            } else {
                layoutManager?.scrollToPosition(position)
            }
        } catch (e: Exception) {
            Logger.logDebug("Data size returns null")
        }
    }



    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
    }

    override fun onClick(view: View?) {
        // Dispatches on the view id; clicks from any other view do nothing.
        when (view!!.id) {

            R.id.imvBack -> onBackPressed()

            R.id.imvMode -> {
                // singleColumn is read after the toggle, so it already holds the new state. In
                // single-column state the button shows the grid icon, otherwise the list icon, and
                // pro layouts also switch the grid between a bordered background and the theme
                // foreground color.
                gridAdapter.toggleColumns()
                if (gridAdapter.singleColumn) {
                                    if (AppFlags.isProUser()) {
                                        findViewById<ImageView>(ViewIds.imvMode).setImageResource (R.drawable.ic_grid_mode_pro)
                                        findViewById<RecyclerView>(ViewIds.rvBadges).setBackgroundResource(R.drawable.shape_border)
                                    } else {
                                        findViewById<ImageView>(ViewIds.imvMode).setImageResource(R.drawable.ic_grid_mode)
                                    }
                }
                                else {
                                    if (AppFlags.isProUser()) {
                                        findViewById<ImageView>(ViewIds.imvMode).setImageResource (R.drawable.ic_list_mode_pro)
                                        findViewById<RecyclerView>(ViewIds.rvBadges).setBackgroundColor(getThemeColor(this, R.attr.color_foreground))

                                    } else {
                                        findViewById<ImageView>(ViewIds.imvMode).setImageResource(R.drawable.ic_list_mode)

                                    }
                                }


            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacks(refreshTask)

    }

    override fun getLayoutId() = if (AppFlags.isProUser()) R.layout.activity_badges_pro else R.layout.activity_badges

    override fun initViews() {
        // post defers refreshData until the current message finishes, so both adapters exist
        // before any data comes back.
        handler.post(refreshTask)

        setupGridList()
        setupListAdapter()

        // Pull-to-refresh is disabled; the spinner is still shown and hidden by
        // onRefreshingChanged.
        findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh).isEnabled = false
        findViewById<ImageView>(ViewIds.imvBack).setOnClickListener(this)
        findViewById<ImageView>(ViewIds.imvMode).setOnClickListener(this)
        findViewById<SlidingToggleSwitchView>(ViewIds.toggleBadges).setOnToggleListener(this)

    }

    /**
     * Each call registers lifecycle-bound observers for loading and errors. Position 0 then feeds
     * the full item list and position 1 the detail list, and any other position attaches only the
     * loading and error observers.
     */
    override fun onToggled(position: Int) {
        viewModel.getLoading().observe(this) { onRefreshingChanged(it) }
        viewModel.getError().observe(this) { handleError(it) }
        when (position) {
            0 -> viewModel.getItems().observe(this) { showAllBadges(it) }
            1 -> viewModel.getDetailItems().observe(this) { showFilteredBadges(it) }
        }
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, BadgesActivity::class.java))
        }


    }
}
