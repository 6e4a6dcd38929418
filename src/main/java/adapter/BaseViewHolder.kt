/*
 * Base holder whose subclasses render one item through bind. The listener constructor makes a row
 * click look up the item in the given list by the holder's current adapter position.
 */
package adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class BaseViewHolder<T> : RecyclerView.ViewHolder {

    constructor(itemView: View, list: ArrayList<T>) : super(itemView)

    constructor(itemView: View, list: ArrayList<T>, listener: ItemClickListener<T>) : super(itemView) {
        itemView.setOnClickListener { view -> handleClick(list, this, listener, view) }
    }

    /**
     * Null items are skipped.
     */
    private fun handleClick(list: ArrayList<T>, holder: BaseViewHolder<T>, itemListener: ItemClickListener<T>, view: View) {
        (list[holder.adapterPosition])?.let {
            itemListener.onItemClick(it, holder.adapterPosition)
        }
    }

    abstract fun bind(item: T, position: Int, viewType: Int)

}
