/*
 * Shows Inventory items as rows with an image, name and description, using the pro or regular cell
 * layout according to AppFlags. updateData does a full refresh while the adapter is empty.
 * Otherwise it diffs the old and new lists by tokenId before swapping in the new contents.
 */
package app.eos.delegate

import android.view.View
import androidx.recyclerview.widget.DiffUtil
import adapter.BaseListAdapter
import adapter.BaseViewHolder
import adapter.ItemClickListener
import app.config.AppFlags
import app.extensions.applySignature
import com.bumptech.glide.Glide
import com.fenbefen.wallet.android.R
import kotlinx.android.synthetic.main.cell_inventory.view.*
import midas.chain.tron.model.Inventory

class InventoryAdapter(onItemClickListener: ItemClickListener<Inventory>) : BaseListAdapter<Inventory>(onItemClickListener) {
    override fun getLayoutId(viewType: Int) = if (AppFlags.isProUser()) R.layout.cell_inventory_pro else R.layout.cell_inventory

    override fun createViewHolder(view: View, viewType: Int): BaseViewHolder<Inventory> {
        // The holder receives the adapter's own items list, not a copy of it.
        return InventoryViewHolder(view, items)
    }

    fun updateData(newList: List<Inventory>) {
        // An empty adapter has nothing to diff against, so the first list is added with a full
        // refresh.
        if (items.size == 0) {
            items.addAll(newList)
            notifyDataSetChanged()
        } else {
            // calculate the diff so only the changed rows are updated
            val result = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
                override fun getOldListSize() = items.size
                override fun getNewListSize() = newList.size
                override fun areItemsTheSame(
                        oldItemPosition: Int,
                        newItemPosition: Int
                ): Boolean {
                    return items[oldItemPosition].tokenId == newList[newItemPosition].tokenId

                }

                override fun areContentsTheSame(
                        oldItemPosition: Int,
                        newItemPosition: Int
                ): Boolean {
                    // Contents count as the same whenever tokenIds match, so a row whose name or
                    // description changed under the same tokenId is not rebound by the diff.
                    return areItemsTheSame(oldItemPosition, newItemPosition)
                }
            })
            // items is replaced only after calculateDiff has finished, because the callback reads
            // the old list; clearing it first would compare the new list with itself.
            items.clear()
            items.addAll(newList)
            result.dispatchUpdatesTo(this)
        }
    }

    inner class InventoryViewHolder(itemView: View, listItem: ArrayList<Inventory>) :
            BaseViewHolder<Inventory>(itemView, listItem) {
        override fun bind(item: Inventory, position: Int, itemViewType: Int) {

            Glide.with(itemView.context)
                    .applySignature(600)
                    .load(item.image)
                    .into(itemView.iv_logo_name)
            itemView.tv_id.text = item.name
            itemView.tv_dec.text = item.description
        }

    }

}
