/*
 * Shows the user's notifications in a paged, type-filtered list, with swipe-to-delete, a selection
 * mode for deleting many rows at once, and a per-type switch that turns notifications on or off on
 * the server. Control starts in initViews: the notification config request ends in
 * disabledGroupsLoaded, which builds the tabs, and selecting tab 0 sets filter and then runs
 * loadNotifications and loadCells. Pages come from NotificationRepository using the cursor field,
 * are stored in Realm and are appended as NotifyCell rows. The rows in rvNotify are the single
 * list that counts, selection and deletes read through getNotifyObjects, while selecting, filter,
 * cursor and loading are shared by the click handlers, the paging callbacks and NotifyCell.bind.
 */
package com.fenbefen.wallet.screen.notify

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.cell.CellAdapter
import app.cell.CellViewHolder
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonObject
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseActivity
import com.fenbefen.wallet.model.NotifyObject
import app.config.AppFlags
import decoration.DividerDecoration
import app.extensions.getBooleanOrDefault
import app.extensions.getJsonArrayOrNull
import app.extensions.getJsonObjectOrNull
import app.extensions.getStringOrDefault
import app.extensions.getThemeColor
import app.extensions.hide
import app.extensions.logError
import app.extensions.show
import app.chart.view.applyGradient
import io.reactivex.disposables.Disposable
import io.realm.Realm
import kotlinx.android.synthetic.main.activity_notify.*
import kotlinx.android.synthetic.main.item_notify.view.*
import notification.NotificationRepository
import paging.PagingHelper
import app.midas.api.subscribeIoMain
import app.midas.api.subscribeIoMainResult
import app.midas.api.subscribeWithResult
import swipe.SwipeDirection
import java.util.LinkedHashSet

class NotifyActivity : BaseActivity(), PagingHelper.LoadMoreListener, View.OnClickListener {
    companion object {
        /**
         * Launches the screen with a plain intent that carries no extras and expects no result.
         */
        fun start(activity: Activity) {
            val intent = Intent(activity, NotifyActivity::class.java)
            activity.startActivity(intent)
        }
    }

    /**
     * True while selection mode is on; NotifyCell.bind reads it to show checkboxes, and
     * onCellClick reads it to toggle a row instead of opening it.
     */
    private var selecting = false
    /**
     * Paging token sent with each list request and replaced by the response's "previous" field; an
     * empty value marks the next request as a first page and also makes isQueryEmpty stop further
     * load-more calls.
     */
    var cursor = ""
    /**
     * Blocks a second load while one is in flight; a first-page load clears it first so refresh
     * and tab changes are never blocked.
     */
    private var loading = false
    /**
     * Types whose config entry has active false, later kept in step with the switch in onClick;
     * setupTabs turns it into switchStates.
     */
    private var disabledTypes: MutableSet<NotifyType> = LinkedHashSet()
    /**
     * Switch state per type name for every type except ALL; it stays empty until setupTabs fills
     * it, and while empty the switch is hidden.
     */
    private val switchStates = hashMapOf<String, Boolean>()
    /**
     * Only the list request is tracked, so it can be disposed before a new one starts and in
     * onDestroy.
     */
    private var pendingRequest: Disposable? = null
    /**
     * Type of the selected tab; ALL is sent to the server as an empty type string.
     */
    private var filter = NotifyType.ALL

    /**
     * Pro users get a separate layout, matching the row layout choice in NotifyCell.
     */
    override fun getLayoutId(): Int {
        return if (AppFlags.isProUser()) {
            R.layout.activity_notify_pro
        } else {
            R.layout.activity_notify
        }
    }

    override fun onDestroy() {
        // Disposing first keeps the list callback from touching views after the activity is torn
        // down.
        pendingRequest?.dispose()
        super.onDestroy()
    }

    override fun initViews() {

        // Tabs and the first load wait for this request, since setupTabs runs only from its
        // callback, on success or failure.
        loadDisabledGroups()

        // Setup RecyclerView
        rvNotify.setOnCellClickListener { notify: NotifyObject -> onCellClick(notify) }
        // A left swipe deletes the row on the server, and only on success removes it from Realm
        // and refreshes the counts.
        rvNotify.setOnSwipeListener({ rv, item, pos ->
            val notify = item as? NotifyObject ?: return@setOnSwipeListener
            NotificationRepository.deleteNotification(notify.id)
                .subscribeIoMainResult { result ->
                    result.exceptionOrNull()?.printStackTrace()
                    if (result.isSuccess) {
                        // Delete the notification locally
                        NotifyObject.deleteById(notify.id)
                        // Recomputes the selected count and the delete icon from the current
                        // cells.
                        refreshSelectionUi()
                    }
                }
        }, SwipeDirection.LEFT)
        // Counter starts at zero because nothing is selected yet.
        tvSelected.text = String.format(getString(R.string.selected), 0)
        // Setup Pull-To-Refresh
        swipeRefresh.setOnRefreshListener { onRefreshSwipe() }
        // Setup Pagination
        PagingHelper.attach(rvNotify, this)
            .setColumns(2)
            .setEnabled(true)
            .addDecoration(DividerDecoration())
            .start()
        // Mark as Read
        NotificationRepository.markAllNotificationsRead()

        // All five views share onClick, which dispatches on view id.
        imvBack.setOnClickListener(this)
        imvDelete.setOnClickListener(this)
        fabTrash.setOnClickListener(this)
        cbDeleteAll.setOnClickListener(this)
        swNotification.setOnClickListener(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 69 is the request code passed to NotifyDetailActivity.start in onCellClick; only that
        // code combined with result code 96 is handled.
        if (requestCode == 69 && resultCode == 96) {
            // With no data the method returns; a missing extra gives -1, which takes the reload
            // branch unless a row has id -1.
            val deletedId = data?.getIntExtra("deleted_id", -1) ?: return
            val notifyObjects = getNotifyObjects()
            val index = notifyObjects.indexOfFirst { it.id == deletedId }
            // If the id is still listed, its row is removed; otherwise the first page is
            // reloaded.
            if (index != -1) {
                // Rebuilds the cell list without the deleted id, keeping the order of the rest.
                rvNotify.setCells(notifyObjects.filter { it.id != deletedId }.map { NotifyCell(it) })
                refreshSelectionUi()
            } else {
                loadNotifications(isLoadMore = false)
            }
        }
    }

    private fun loadDisabledGroups() {
        NotificationRepository.getNotificationConfig()
            .subscribeIoMainResult { result ->
                disabledGroupsLoaded(result)
            }
    }

    /**
     * Turns the config response into disabledTypes, then builds the tabs.
     */
    private fun disabledGroupsLoaded(result: Result<JsonObject>) {
        result.exceptionOrNull()?.printStackTrace()
        // On failure disabledTypes stays empty, so every switch starts on.
        if (result.isSuccess) {
            val json = result.getOrNull()
            val data = json?.getJsonArrayOrNull("data")
            // Array elements that are not JSON objects are dropped; of the rest, entries whose
            // "active" flag is false are mapped to a NotifyType by their groupType name.
            val disabledGroups = data?.mapNotNull { element ->
                try {
                    // Cast the JsonElement to a JsonObject to parse the fields
                    element.asJsonObject
                } catch (e: Throwable) {
                    null  // In case of parsing error, return null
                }
            }?.filter { !it.getBooleanOrDefault("active") }
                ?.map {
                    NotifyType.fromTypeName(
                        it.getStringOrDefault("groupType")
                    )
                }?.toMutableSet()
            // When the "data" array is missing, disabledTypes keeps its earlier value.
            if (disabledGroups != null) {
                disabledTypes = disabledGroups
            }
        }
        // Runs on both success and failure, so the tabs always appear once the config request
        // ends.
        setupTabs()
    }

    /**
     * Reads the rows from the cells, so it always reflects what the list currently shows.
     */
    private fun getNotifyObjects(): List<NotifyObject> {
        return rvNotify.allCells.mapNotNull { it.item as? NotifyObject }
    }

    private fun onCellClick(notify: NotifyObject) {
        if (selecting) {
            // In selection mode a tap flips the flag and refreshes the counter, and the detail
            // screen is not opened.
            notify.isSelected = !notify.isSelected
            refreshSelectionUi()

            // Update just this one cell in the RecyclerView
            val index = getNotifyObjects().indexOf(notify)
            rvNotify.updateCell(index, notify)

        } else {
            // Request code 69 lets onActivityResult react when the detail screen reports a
            // deletion.
            NotifyDetailActivity.start(
                this,
                notify,
                69
            )
            // Mark as read...
            if (notify.read == 0) {
                // 1. Update the database
                Realm.getDefaultInstance().use {
                    // read 0 means unread and 1 means read, as bind shows; the change is saved
                    // inside a Realm transaction before the row is redrawn.
                    it.executeTransaction { realm ->
                        notify.read = 1
                        realm.insertOrUpdate(notify)
                    }
                }

                // 2. Update just this one cell in the RecyclerView
                val index = getNotifyObjects().indexOf(notify)
                rvNotify.updateCell(index, notify)
            }
        }
    }

    /**
     * Swaps the tab bar and toolbar for the delete bar and trash button; notifyDataSetChanged
     * makes every row rebind so bind shows or hides its checkbox.
     */
    private fun setSelectionMode(enabled: Boolean) {
        selecting = enabled

        rlDelete.visibility = if (enabled) View.VISIBLE else View.GONE
        fabTrash.visibility = if (enabled) View.VISIBLE else View.GONE
        tlType.visibility = if (enabled) View.GONE else View.VISIBLE
        rlTool.visibility = if (enabled) View.GONE else View.VISIBLE

        rvNotify.adapter?.notifyDataSetChanged()
    }

    /**
     * Leaves selection mode first, then deletes whatever rows are still flagged; with nothing
     * flagged it only exits selection mode and clears cbDeleteAll.
     */
    private fun deleteSelected() {
        setSelectionMode(false)

        val selected = getNotifyObjects().filter { it.isSelected }
        if (selected.isNotEmpty()) {
            val selectedIds = selected.map { it.id }
            NotificationRepository.deleteNotifications(selectedIds)
                .subscribeIoMainResult { result ->
                    result.exceptionOrNull()?.logError()

                    // Local rows are removed from Realm in the callback whether or not the server
                    // call succeeded.
                    selectedIds.forEach { NotifyObject.deleteById(it) }

                    // Then remove them from the UI
                    val remaining = getNotifyObjects().filter { !it.isSelected }
                    // The list is rebuilt from rows that are unflagged when the callback runs, so
                    // the deleted ones disappear from the UI.
                    rvNotify.setCells(remaining.map { NotifyCell(it) })
                    refreshSelectionUi()
                }
        }
        // The select-all box is cleared at once, before the server responds.
        cbDeleteAll.isChecked = false
    }

    private fun loadNotifications(isLoadMore: Boolean) {
        // A first-page load resets cursor and loading, so it always goes ahead; the older request
        // is disposed below.
        if (!isLoadMore) {
            cursor = ""
            loading = false
        }
        if (loading) return
        loading = true

        // For example, the ALL tab sends type "" and any other tab sends its own type name.
        val type = if (filter == NotifyType.ALL) "" else filter.getTypeName()

        pendingRequest?.dispose()

        // The callback runs on the main thread and handles success and error in the same lambda.
        pendingRequest = NotificationRepository.getNotificationList(
            cursor,
            type
        )
            .subscribeIoMain()
            .subscribe { json, throwable ->
                loading = false
                // The refresh spinner stops on every outcome, including errors.
                swipeRefresh.isRefreshing = false
                throwable?.printStackTrace()

                // On error json is null, so the current list stays as it is.
                if (json == null) return@subscribe
                // An empty cursor means this response is a first page, so it replaces the list
                // instead of extending it.
                if (cursor.isEmpty()) {
                    rvNotify.clearCells()
                }
                val data = json.getJsonObjectOrNull("data")
                // cursor was checked above before this reassignment, so clearing depends on the
                // cursor that was sent. Example: the first page returns previous "p1", a load-more
                // sends "p1" and appends, and a response without "previous" sets "" to end paging.
                cursor = data?.getStringOrDefault("previous") ?: ""

                // Each item becomes a NotifyObject; a missing items array gives an empty page.
                val notifyList = data?.getJsonArrayOrNull("items")
                    ?.map { item -> item.asJsonObject }
                    ?.map { item -> NotifyObject(item) }
                    ?: emptyList()

                // Add to DB
                Realm.getDefaultInstance().use {
                    // The page is written to Realm so loadCells can show it from cache on later
                    // tab switches.
                    it.executeTransaction { realm ->
                        realm.insertOrUpdate(notifyList)
                    }
                }
                // Add to list
                rvNotify.addCellsFrom(notifyList) { NotifyCell(it) }

                refreshSelectionUi()
            }
    }


    /**
     * Builds one tab per NotifyType in enum order, so a tab's position indexes types directly in
     * onTabSelected.
     */
    private fun setupTabs() {
        NotifyType.values().filter { it != NotifyType.ALL }.forEach { filterType ->
            switchStates[filterType.getTypeName()] = !disabledTypes.contains(filterType)
        }

        val types = NotifyType.values()
        types.forEachIndexed { index, filterType ->
            tlType.addTab(tlType.newTab().setCustomView(R.layout.item_tab_noti), false)
            val tab = tlType.getTabAt(index)
            // A tab without a custom view ends setupTabs here, before the listener is added and
            // tab 0 is selected.
            val customView = tab?.customView ?: return
            // Only the ALL tab shows its name; all other tabs show an icon.
            customView.findViewById<TextView>(R.id.tvName).visibility =
                if (types[index] == NotifyType.ALL) View.VISIBLE else View.GONE
            customView.findViewById<TextView>(R.id.tvName)
                .setText(types[index].getDisplayName())
            // The icon is shown exactly when the name is hidden, so each tab shows one of the two.
            customView.findViewById<ImageView>(R.id.imvIcon).visibility =
                if (customView.findViewById<TextView>(R.id.tvName).visibility == View.GONE) View.VISIBLE else View.GONE
            customView.findViewById<ImageView>(R.id.imvIcon)
                .setImageResource(types[index].getIconRes())

        }
        tlType.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                tab?.let {
                    // Pro styling clears the icon tint and paints the name with the primary
                    // gradient; otherwise both use the secondary text color.
                    if (AppFlags.isProUser()) {
                        val customView = tab.customView
                        customView?.findViewById<ImageView>(R.id.imvIcon)?.imageTintList = null
                        customView?.findViewById<TextView>(R.id.tvName)?.let { tv ->
                            tv.applyGradient(
                                this@NotifyActivity.getThemeColor(R.attr.color_primary_light),
                                this@NotifyActivity.getThemeColor(R.attr.color_primary)
                            )
                        }
                    } else {
                        val tint = this@NotifyActivity.getThemeColor(R.attr.secondary_text_color)

                        val customView = tab.customView
                        customView?.findViewById<ImageView>(R.id.imvIcon)
                            ?.setColorFilter(tint, PorterDuff.Mode.SRC_IN)
                        customView?.findViewById<TextView>(R.id.tvName)?.let { tv ->
                            tv.applyGradient(
                                tint,
                                tint
                            )
                        }
                    }
                }
                // filter is set before the load calls below, which read it.
                filter = types[tab!!.position]
                // The switch is hidden for ALL and while no switch states exist; otherwise it
                // shows the stored state, or off when the type has none.
                if (filter == NotifyType.ALL
                    || switchStates.isEmpty()
                ) {
                    swNotification.hide()
                } else {
                    swNotification.show()
                    swNotification.isChecked =
                        switchStates[filter.getTypeName()] ?: false
                }

                // The first network page is requested, and loadCells shows the cached rows of this
                // type from Realm meanwhile. Because cursor was reset to "", the response clears
                // those rows and replaces them.
                loadNotifications(isLoadMore = false)
                loadCells()
            }

            // An unselected tab goes back to a flat grey on both its icon and its name.
            override fun onTabUnselected(tab: TabLayout.Tab?) {
                if (tab != null) {
                    val tint = getColor(R.color.grey_3)

                    val customView = tab.customView
                    customView?.findViewById<ImageView>(R.id.imvIcon)
                        ?.setColorFilter(tint, PorterDuff.Mode.SRC_IN)
                    customView?.findViewById<TextView>(R.id.tvName)?.let { tv ->
                        tv.applyGradient(
                            tint,
                            tint
                        )
                    }
                }
            }

            // Reselecting the current tab does nothing, so it does not reload.
            override fun onTabReselected(tab: TabLayout.Tab?) {

            }

        })

        //Cells will be loaded in onTabSelected
        tlType.getTabAt(0)!!.select()
    }

    /**
     * Shows the Realm rows of the current filter type at once, before the network page arrives.
     */
    private fun loadCells() {
        rvNotify.setCells(NotifyObject.listByGroupType(filter).map { NotifyCell(it) })
        refreshSelectionUi()
    }

    /**
     * Example: three rows with one flagged shows a count of 1 and the delete icon, and the box
     * stays unchecked in selection mode; with all three flagged it is checked, and with none
     * flagged the trash button shows the close icon.
     */
    private fun refreshSelectionUi() {
        val notifyObjects = getNotifyObjects()
        val selectedCount = notifyObjects.count { it.isSelected }
        tvSelected.text = String.format(getString(R.string.selected), selectedCount)

        if (selectedCount == 0) {
            fabTrash.setImageResource(R.drawable.ic_close)
        } else {
            fabTrash.setImageResource(R.drawable.ic_delete_pro)
        }
        if (selecting) {
            cbDeleteAll.isChecked = selectedCount == getNotifyObjects().size
        }
        // The entry into selection mode is hidden while the list is empty.
        imvDelete.visibility = if (getNotifyObjects().isEmpty()) View.GONE else View.VISIBLE
    }

    private fun toggleSelectAll() {
        // The box has already toggled when onClick runs, so this is the new state applied to every
        // row.
        val checked = cbDeleteAll.isChecked
        val notifyObjects = getNotifyObjects()
        notifyObjects.forEach { it.isSelected = checked }

        rvNotify.adapter?.notifyDataSetChanged()

        if (cbDeleteAll.isChecked) {
            tvSelected.text = String.format(getString(R.string.selected), getNotifyObjects().size)
            fabTrash.setImageResource(R.drawable.ic_delete_pro)
        } else {
            tvSelected.text = String.format(getString(R.string.selected), 0)
            fabTrash.setImageResource(R.drawable.ic_close)
        }
    }

    /* ---------------- Pagination / Refresh ---------------- */
    override fun onLoadMore() {
        // A page is requested only when none is in flight and the cursor is not empty.
        if (!isLoading() && !isQueryEmpty()) {
            loadNotifications(isLoadMore = true)
        }
    }

    private fun onRefreshSwipe() {
        loadNotifications(isLoadMore = false)
    }

    override fun isQueryEmpty(): Boolean {
        return cursor.isEmpty()
    }

    override fun isLoading(): Boolean {
        return loading
    }

    /* ---------------- OnClickListener ---------------- */
    override fun onClick(v: View?) {
        // Each clickable view was registered in initViews, so v is one of them.
        when (v!!.id) {
            R.id.imvBack -> onBackPressed()
            R.id.fabTrash -> deleteSelected()
            R.id.imvDelete -> setSelectionMode(true)
            R.id.cbDeleteAll -> toggleSelectAll()

            R.id.swNotification -> {
                // A switch toggles before its click listener runs, so unchecked here means the
                // user just turned notifications off for this type.
                if (!swNotification.isChecked) {
                    NotificationRepository.disableNotification(filter.getTypeName())
                        .subscribeWithResult {
                            it.exceptionOrNull()?.logError()

                            if (it.isSuccess) {
                                println(it.getOrNull())
                            }
                        }

                } else {
                    NotificationRepository
                        .enableNotification(filter.getTypeName())
                        .subscribeWithResult {
                            it.exceptionOrNull()?.logError()

                            if (it.isSuccess) {
                                println(it.getOrNull())
                            }
                        }
                }
                // The local switch state and disabledTypes change at once, without waiting for the
                // server result.
                switchStates.set(filter.getTypeName(), swNotification.isChecked)
                if (swNotification.isChecked) disabledTypes.remove(filter)
                else disabledTypes.add(filter)
            }
        }
    }

    /* ---------------- onBackPressed ---------------- */
    override fun onBackPressed() {
        // Back in selection mode first clears every flag, so deleteSelected finds nothing to
        // delete and only exits selection mode.
        if (selecting) {
            getNotifyObjects().forEach { it.isSelected = false }
            rvNotify.adapter?.notifyDataSetChanged()
            deleteSelected()
        } else {
            super.onBackPressed()
            // Leaving the screen uses the slide animations.
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
        }
    }

    /* ---------------- Cell and CheckBox Click Listeners ---------------- */
    inner class NotifyCell(notify: NotifyObject) :
        CellAdapter<NotifyObject>(
            notify
        ) {
        /**
         * Row layout follows the same pro flag as the activity layout.
         */
        override fun getItemLayoutId(): Int {
            return if (AppFlags.isProUser()) {
                R.layout.item_notify_pro
            } else {
                R.layout.item_notify
            }
        }

        override fun bind(holder: CellViewHolder, position: Int, context: Context, payload: Any?) {
            holder.itemView.apply {
                // Set values
                tvMessage.text = item.message
                // Unread rows (read not 1) show the unread marker and a bold message.
                viewUnRead.visibility = if (item.read == 1) View.GONE else View.VISIBLE
                if (item.read == 1) {
                    tvMessage.typeface = Typeface.DEFAULT
                } else {
                    tvMessage.typeface = Typeface.DEFAULT_BOLD
                }
                // The icon comes from the row's groupType mapped through NotifyType.fromTypeName.
                imvIcon.setImageResource(
                    NotifyType.fromTypeName(
                        item.groupType
                    ).getIconRes()
                )

                // The checkbox is shown only in selection mode
                checkbox.visibility = if (selecting) View.VISIBLE else View.GONE

                // Check if the item is selected before setting it to the checkbox
                checkbox.setOnCheckedChangeListener(null)
                // Setting isChecked while no listener is attached keeps a recycled row from
                // writing this value back into item through onCheckChanged.
                checkbox.isChecked = item.isSelected

                // Set OnCheckedChangeListener to handle check state changes
                checkbox.setOnCheckedChangeListener { _, isChecked ->
                    // Update isChecked value in the item when checked state changes
                    onCheckChanged(item, isChecked)
                }
            }
        }

        // This method updates the checked state of the item
        private fun onCheckChanged(item: NotifyObject, isChecked: Boolean) {
            // Only the flag changes here; the counter and trash icon are recomputed the next time
            // refreshSelectionUi runs.
            item.isSelected = isChecked
        }
    }
}
