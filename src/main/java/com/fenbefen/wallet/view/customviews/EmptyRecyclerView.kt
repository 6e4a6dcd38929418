package com.fenbefen.wallet.view.customviews

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import app.extensions.getThemeColor
import com.jaychang.srv.SimpleCell
import com.jaychang.srv.SimpleRecyclerView
import com.jaychang.srv.SimpleViewHolder
import com.fenbefen.wallet.android.R
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import app.list.ListItem
import decoration.DividerDecoration
import paging.PagingHelper
import app.home.cells.AdsCell
import app.setup.StyleableAttrs
import app.setup.ViewIds
import app.config.AppFlags

/**
 * SimpleRecyclerView with an empty-state view built from styled attributes. It applies one click
 * listener to every cell whose item is not a View, and keeps an ad cell last when showAdBanner is
 * on.
 */
class EmptyRecyclerView : SimpleRecyclerView {
    private var _onCellClickListener: SimpleCell.OnCellClickListener<*>? = null
        set(listener) {
            field = listener
            // Reapplies the listener to cells already added, then rebinds so visible holders pick
            // it up.
            allCells.filter { it.item !is View }.forEach { it.setOnCellClickListener(listener) }
            adapter?.notifyDataSetChanged()
        }

    private val emptyViewLazy: Lazy<View?>
    val emptyView: View? get() = emptyViewLazy.value

    private var showAdBanner: Boolean

    /**
     * Reading this before any listener is set throws.
     */
    var onCellClickListener: SimpleCell.OnCellClickListener<*>
        get() {
            return _onCellClickListener!!
        }
        set(listener) {
            _onCellClickListener = listener
        }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, i: Int) : super(context, attrs, i) {
        // Lazy, so emptyView is built once and is the same instance on every access. The check in
        // hideEmptyStateView() relies on that.
        emptyViewLazy = lazy {
            val view = ViewGroup.inflate(context, R.layout.empty_view, null)
            val attributes = context.obtainStyledAttributes(attrs, StyleableAttrs.EmptyRecyclerView)

            val heading = view.findViewById<GradientTextView>(ViewIds.emptyTitle)
            // A blank or missing value hides its view.
            val headingText = attributes.getString(StyleableAttrs.EmptyRecyclerView_erv_emptyTitle)
            heading.visibility =
                if (headingText == null || headingText.isBlank()) View.GONE else View.VISIBLE
            heading.text = headingText

            val text = view.findViewById<TextView>(ViewIds.emptyDescription)
            val textText = attributes.getString(StyleableAttrs.EmptyRecyclerView_erv_emptyText)
            text.visibility =
                if (textText == null || textText.isBlank()) View.GONE else View.VISIBLE
            text.text = textText
            val imageResource = attributes.getResourceId(StyleableAttrs.EmptyRecyclerView_erv_emptyImage, 0)
            val hasImage = imageResource != 0
            val imageView = view.findViewById<AppCompatImageView>(ViewIds.emptyImage)
            imageView.visibility = if (hasImage) View.VISIBLE else View.GONE
            if (hasImage) {
                imageView.setImageResource(imageResource)
            }
            attributes.recycle()
            if (AppFlags.isProUser()) {
                imageView.imageTintList = null
                view.findViewById<GradientTextView>(ViewIds.emptyTitle).setGradientColors(
                    context.getThemeColor(R.attr.color_primary_light),
                    context.getThemeColor(R.attr.color_primary)
                )
            }
            view
        }

        setEmptyStateView(emptyView)
        showEmptyStateView()

        // Posted so the recycler has been laid out; width and height are zero before that.
        post {
            updateEmptyViewSize(this)
        }
        showAdBanner = !AppFlags.isProUser()
    }

    /** Gives the empty view the colour of the given colour resource as its background. */
    fun setEmptyViewColor(@ColorRes colorRes: Int) {
        emptyView?.setBackgroundColor(ContextCompat.getColor(context, colorRes))
    }

    private fun updateEmptyViewSize(recyclerView: EmptyRecyclerView) {
        recyclerView.emptyView?.minimumWidth = recyclerView.width
        recyclerView.emptyView?.minimumHeight = recyclerView.height
    }

    fun <T> addCellsFrom(
        elements: Collection<T>,
        constructor: (T) -> SimpleCell<T, out SimpleViewHolder>
    ) {
        // One cell per element, made by the constructor (a constructor reference, lambda or
        // function object).
        addCells(elements.map { constructor.invoke(it) })
    }

    /**
     * Every single-cell add goes through here, so new non-View cells get the current listener.
     */
    override fun addCell(i: Int, cell: SimpleCell<*, *>) {
        if (cell.item !is View) {
            cell.setOnCellClickListener(_onCellClickListener)
        }

        super.addCell(i, cell)
    }

    override fun addCell(cell: SimpleCell<*, *>) {
        // Appending at itemCount routes through the indexed override so the listener is applied.
        addCell(itemCount, cell)
    }

    override fun addCells(cells: List<SimpleCell<*, out SimpleViewHolder>>) {
        // super.addCells does not pass through addCell here, so listeners are set on the batch
        // directly.
        _onCellClickListener?.let { listener ->
            cells.filter { it.item !is View }.forEach {
                it.setOnCellClickListener(listener)
            }
        }
        super.addCells(cells)
        // After each batch the ad cell is moved back to the end.
        if (showAdBanner) insertAdCell()
    }

    override fun isInEditMode() = false

    override fun hideEmptyStateView() {
        // When the empty-state view is the only cell, super.hideEmptyStateView() is skipped.
        if (allCells.size == 1 && allCells.last().item == emptyView) {
            return
        }

        super.hideEmptyStateView()
    }

    inline fun <reified T> getAllItem(): List<T> {
        // Items of other types are skipped.
        return allCells.mapNotNull { it.item as? T }
    }

    fun setCells(cells: List<SimpleCell<*, out SimpleViewHolder>>) {
        removeAllCells()
        addCells(cells)
    }

    /**
     * Passing false stops future ad insertion but leaves an existing ad cell in place.
     */
    fun setShowAdBanner(show: Boolean) {
        showAdBanner = show
        if (show) insertAdCell()
    }

    /** A tap on a row calls listener with the row's item. */
    fun <T> setOnCellClickListener(listener: (T) -> Unit) {
        onCellClickListener = SimpleCell.OnCellClickListener<T> { listener(it) }
    }

    fun setOnCellClickListener(listener: ListItem.CellClickListener<*>) {
        onCellClickListener = listener
    }

    fun <T> addCells(elements: Collection<T>, constructor: (T) -> SimpleCell<T, out SimpleViewHolder>) =
        addCellsFrom(elements, constructor)

    fun insertCell(i: Int, cell: SimpleCell<*, *>) = addCell(i, cell)

    fun setData(cells: List<SimpleCell<*, out SimpleViewHolder>>) = setCells(cells)

    fun clearCells() = removeAllCells()

    fun clearData() = removeAllCells()

    fun reset() = removeAllCells()

    fun resetCells() = removeAllCells()

    /**
     * Lets rows be swiped away in the given directions: the row's cell is removed, then listener
     * gets this list, the row's item and its former position. Empty-state and ad rows stay put.
     */
    fun setOnSwipeListener(listener: (EmptyRecyclerView, Any?, Int) -> Unit, vararg directions: swipe.SwipeDirection) {
        val flags = directions.fold(0) { acc, direction -> acc or direction.flag }
        androidx.recyclerview.widget.ItemTouchHelper(object : androidx.recyclerview.widget.ItemTouchHelper.SimpleCallback(0, flags) {
            override fun onMove(rv: androidx.recyclerview.widget.RecyclerView, holder: ViewHolder, target: ViewHolder) = false

            override fun getSwipeDirs(rv: androidx.recyclerview.widget.RecyclerView, holder: ViewHolder): Int {
                val cell = allCells.getOrNull(holder.adapterPosition)
                return if (cell == null || cell.item is View || cell is AdsCell) 0 else super.getSwipeDirs(rv, holder)
            }

            override fun onSwiped(holder: ViewHolder, direction: Int) {
                val position = holder.adapterPosition
                val cell = allCells.getOrNull(position) ?: return
                removeCell(position)
                listener(this@EmptyRecyclerView, cell.item, position)
            }
        }).attachToRecyclerView(this)
    }

    private var divider: DividerDecoration? = null

    /** Draws a divider of this colour between the rows. */
    fun setDividerColor(@ColorInt color: Int) {
        divider?.let { removeItemDecoration(it) }
        divider = DividerDecoration(color).also { addItemDecoration(it) }
    }

    fun applyForeground(@ColorInt color: Int) = setDividerColor(color)

    private var loadMoreThreshold = PagingHelper.DEFAULT_THRESHOLD
    private var pagingHelper: PagingHelper? = null

    /** How many rows before the end the next page is asked for, for the listener set after it. */
    fun setAutoLoadMoreThreshold(threshold: Int) {
        loadMoreThreshold = threshold
    }

    /** Asks listener for the next page whenever the list nears its end. */
    fun setOnLoadMoreListener(listener: PagingHelper.LoadMoreListener) {
        pagingHelper?.unbind()
        pagingHelper = PagingHelper.with(this, listener).setThreshold(loadMoreThreshold).build()
    }

    /** The loading-more row while a page loads: this list draws none. */
    fun showLoadingMore() {}

    /** The page has arrived (or there is none): the list is checked again for the next one. */
    fun hideLoadingMore() = notifyLoadComplete()

    /** A page has arrived: the list is checked again for the next one. */
    fun notifyLoadComplete() {
        pagingHelper?.check()
    }

    // Moves an existing ad cell to the end, or appends a new one
    private fun insertAdCell() {
        if (isEmpty()) return
        val ad = allCells.filterIsInstance<AdsCell>().firstOrNull()
        // The existing ad cell is reused, so there is at most one.
        ad?.let { removeCell(it) }
        addCell(ad ?: AdsCell())
    }
}
