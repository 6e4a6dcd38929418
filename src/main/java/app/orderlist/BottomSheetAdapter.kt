/*
 * Shows each string of a list as one row from the item_bottom_sheet layout, writing it into the
 * tvItem text view; each holder gets the adapter's items and click listener so taps reach the
 * listener.
 */
package app.orderlist

import android.view.View
import android.widget.TextView
import app.setup.ViewIds
import com.fenbefen.wallet.android.R
import adapter.BaseListAdapter
import adapter.BaseViewHolder
import adapter.ItemClickListener

class BottomSheetAdapter(listener: ItemClickListener<String>) :
    BaseListAdapter<String>(listener) {

    override fun createViewHolder(view: View, viewType: Int): BaseViewHolder<String> {
        // listener!! throws if the adapter was built with a null listener.
        return ItemHolder(view, items, listener!!)
    }

    override fun getLayoutId(viewType: Int): Int {
        return R.layout.item_bottom_sheet
    }

    class ItemHolder(itemView: View, listItem: ArrayList<String>, listener: ItemClickListener<String>) :

        BaseViewHolder<String>(itemView, listItem, listener) {

        override fun bind(item: String, position: Int, viewType: Int) {
            itemView.findViewById<TextView>(ViewIds.tvItem).text= item
        }

    }
}
