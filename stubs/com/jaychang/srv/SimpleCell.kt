// Stand-in for com.jaychang.srv.SimpleCell of the SimpleRecyclerView library
// (com.github.jaychang0917:SimpleRecyclerView), which cannot be had here. Only what the app uses.
package com.jaychang.srv

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * One row of a SimpleRecyclerView: an item, the layout that shows it, and how a holder of that
 * layout is made and bound. A click on the row goes to the cell's OnCellClickListener with the
 * item.
 */
abstract class SimpleCell<T, VH : SimpleViewHolder>(val item: T) {

    fun interface OnCellClickListener<T> {
        fun onCellClicked(item: T)
    }

    private var onCellClickListener: OnCellClickListener<*>? = null

    fun setOnCellClickListener(listener: OnCellClickListener<*>?) {
        onCellClickListener = listener
    }

    /** The layout inflated for this cell's row. */
    protected abstract fun cellLayoutRes(): Int

    protected abstract fun onCreateViewHolder(parent: ViewGroup, cellView: View): VH

    protected abstract fun onBindViewHolder(holder: VH, position: Int, context: Context, payload: Any?)

    /** The row view; cells showing a ready-made view return it instead of inflating. */
    internal open fun createCellView(parent: ViewGroup): View =
        LayoutInflater.from(parent.context).inflate(cellLayoutRes(), parent, false)

    internal fun createHolder(parent: ViewGroup): SimpleViewHolder =
        onCreateViewHolder(parent, createCellView(parent))

    /** Cells of one class with one layout share a view type, so their holders are reused. */
    internal fun viewTypeKey(): Any = javaClass to cellLayoutRes()

    @Suppress("UNCHECKED_CAST")
    internal fun bindHolder(holder: SimpleViewHolder, position: Int, payload: Any?) {
        onBindViewHolder(holder as VH, position, holder.itemView.context, payload)
        val listener = onCellClickListener as OnCellClickListener<Any?>?
        if (listener == null) {
            holder.itemView.setOnClickListener(null)
            holder.itemView.isClickable = false
        } else {
            holder.itemView.setOnClickListener { listener.onCellClicked(item) }
        }
    }
}
