/*
 * Base RecyclerView adapter that keeps its own item list. Subclasses supply a layout id and a
 * holder for each view type. onCreateViewHolder inflates the layout and hands the view to the
 * subclass, and onBindViewHolder passes each item to the holder's bind and routes row clicks to
 * the optional listener. setItems replaces the whole list and redraws it.
 */
package adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

abstract class BaseListAdapter<T>(protected var listener: ItemClickListener<T>? = null) : RecyclerView.Adapter<BaseViewHolder<T>>() {

    protected val items = ArrayList<T>()

    /** The items, as the subclasses and their callers also name them. */
    val listItems: ArrayList<T> get() = items
    /**
     * listItems, itemsInternal and getData all return the same backing list, not a copy, so edits
     * made through them change the adapter's data with no notify call.
     */
    protected val itemsInternal: ArrayList<T> get() = items

    fun getData(): ArrayList<T> = items

    override fun onBindViewHolder(holder: BaseViewHolder<T>, position: Int) {
        val item = items[position]
        holder.itemView.setOnClickListener { view -> onItemClick(position, this, item, view) }
        holder.bind(item, position, getItemViewType(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<T> {
        val v = LayoutInflater.from(parent.context).inflate(getLayoutId(viewType), parent, false)
        return createViewHolder(v, viewType)
    }

    protected abstract fun createViewHolder(itemView: View, viewType: Int): BaseViewHolder<T>

    protected abstract fun getLayoutId(viewType: Int): Int

    private fun onItemClick(position: Int, adapter: BaseListAdapter<T>, item: T, view: View) {
        // The position is captured at bind time, so a click that arrives after the list has shrunk
        // is ignored here.
        if (position >= adapter.items.size) {
            return
        }
        adapter.listener?.onItemClick(item, position)

    }

    fun setItems(list: List<T>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.size
    }

}
