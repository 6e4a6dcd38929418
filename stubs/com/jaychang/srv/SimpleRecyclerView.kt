// Stand-in for com.jaychang.srv.SimpleRecyclerView of the SimpleRecyclerView library
// (com.github.jaychang0917:SimpleRecyclerView), which cannot be had here. Only what the app uses:
// a RecyclerView with a vertical list of cells and an empty-state view shown while it has none.
package com.jaychang.srv

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

open class SimpleRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : RecyclerView(context, attrs, defStyle) {

    private val cells = mutableListOf<SimpleCell<*, *>>()
    private val cellAdapter = CellsAdapter()
    private var emptyStateCell: EmptyStateCell? = null

    init {
        layoutManager = LinearLayoutManager(context)
        adapter = cellAdapter
    }

    /** Every cell shown, the empty-state cell included while it is shown. */
    val allCells: List<SimpleCell<*, *>> get() = cells.toList()

    /** The number of rows, the empty-state row included while it is shown. */
    val itemCount: Int get() = cells.size

    /** True when there is no cell other than the empty-state one. */
    fun isEmpty(): Boolean = cells.all { it === emptyStateCell }

    fun setEmptyStateView(view: View?) {
        val shown = emptyStateCell?.let { it in cells } ?: false
        if (shown) removeEmptyStateCell()
        emptyStateCell = view?.let { EmptyStateCell(it) }
        if (shown) showEmptyStateView()
    }

    open fun showEmptyStateView() {
        val cell = emptyStateCell ?: return
        if (cell in cells) return
        cells.add(cell)
        cellAdapter.notifyItemInserted(cells.size - 1)
    }

    open fun hideEmptyStateView() {
        removeEmptyStateCell()
    }

    private fun removeEmptyStateCell() {
        val index = cells.indexOfFirst { it === emptyStateCell }
        if (index < 0) return
        cells.removeAt(index)
        cellAdapter.notifyItemRemoved(index)
    }

    private fun showEmptyStateIfEmpty() {
        if (cells.isEmpty()) showEmptyStateView()
    }

    open fun addCell(cell: SimpleCell<*, *>) {
        addCell(cells.size, cell)
    }

    /** Adds at atPosition, clamped to the list; the empty-state row goes away first. */
    open fun addCell(atPosition: Int, cell: SimpleCell<*, *>) {
        removeEmptyStateCell()
        val index = atPosition.coerceIn(0, cells.size)
        cells.add(index, cell)
        cellAdapter.notifyItemInserted(index)
    }

    open fun addCells(cells: List<SimpleCell<*, out SimpleViewHolder>>) {
        if (cells.isEmpty()) return
        removeEmptyStateCell()
        val start = this.cells.size
        this.cells.addAll(cells)
        cellAdapter.notifyItemRangeInserted(start, cells.size)
    }

    open fun removeCell(cell: SimpleCell<*, *>) {
        val index = cells.indexOf(cell)
        if (index >= 0) removeCell(index)
    }

    open fun removeCell(atPosition: Int) {
        cells.removeAt(atPosition)
        cellAdapter.notifyItemRemoved(atPosition)
        showEmptyStateIfEmpty()
    }

    open fun removeAllCells() {
        cells.clear()
        cellAdapter.notifyDataSetChanged()
        showEmptyStateView()
    }

    /** Binds the cell at atPosition again, handing payload to its bind. */
    open fun updateCell(atPosition: Int, payload: Any?) {
        cellAdapter.notifyItemChanged(atPosition, payload)
    }

    private class EmptyStateCell(view: View) : SimpleCell<View, SimpleViewHolder>(view) {
        override fun cellLayoutRes() = 0
        override fun createCellView(parent: ViewGroup): View {
            (item.parent as? ViewGroup)?.removeView(item)
            return item
        }
        override fun onCreateViewHolder(parent: ViewGroup, cellView: View) = SimpleViewHolder(cellView)
        override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {}
    }

    private inner class CellsAdapter : Adapter<SimpleViewHolder>() {
        private val viewTypes = mutableListOf<Any>()
        private val sampleCells = mutableListOf<SimpleCell<*, *>>()

        override fun getItemCount() = cells.size

        override fun getItemViewType(position: Int): Int {
            val cell = cells[position]
            // The empty-state view is one view, so it never shares a type with other rows.
            val key = if (cell === emptyStateCell) cell else cell.viewTypeKey()
            var type = viewTypes.indexOf(key)
            if (type < 0) {
                viewTypes.add(key)
                sampleCells.add(cell)
                type = viewTypes.size - 1
            } else {
                sampleCells[type] = cell
            }
            return type
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleViewHolder =
            sampleCells[viewType].createHolder(parent)

        override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
            cells[position].bindHolder(holder, position, null)
        }

        override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, payloads: MutableList<Any>) {
            cells[position].bindHolder(holder, position, payloads.lastOrNull())
        }
    }
}
