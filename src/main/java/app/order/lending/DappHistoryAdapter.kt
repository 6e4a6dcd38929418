/*
 * Backs a searchable list of URL strings with the same two-list scheme as the contact adapter.
 * items holds every entry, filteredItems holds what is shown, and getCount, getItem and getView
 * read only the latter. The Filter keeps entries that contain the lowercased query anywhere.
 * Tapping a row passes its string to DappHistoryListener.onItemSelected.
 */
package app.order.lending

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.TextView
import app.config.AppFlags
import app.setup.ViewIds
import com.fenbefen.wallet.android.R
import java.util.Locale

class DappHistoryAdapter(context: Context, resource: Int, objects: List<String>, val listener: DappHistoryListener) : ArrayAdapter<String>(context, resource, objects) {

    private var items: List<String> = objects
    /**
     * Empty until updateItems or a filter pass runs, so the list starts with no rows.
     */
    private var filteredItems: List<String> = listOf()

    interface DappHistoryListener {
        fun onItemSelected(url: String)
    }

    override fun getItem(position: Int): String? {
        return filteredItems[position]
    }

    override fun getCount(): Int {
        return filteredItems.size
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val key = constraint?.toString()?.lowercase(Locale.getDefault())
                val results = FilterResults()
                // A null or empty query keeps every entry. Otherwise, for example, "Ex" becomes
                // "ex" and matches any entry whose lowercased text contains "ex".
                val filteredItems = if (key.isNullOrEmpty()) {
                    items
                } else {
                    items.filter {
                        val filter = it.lowercase(Locale.getDefault())
                        filter.contains(key)
                    }
                }
                results.values = filteredItems
                results.count = filteredItems.size
                return results
            }

            override fun publishResults(constraint: CharSequence?, filterResults: FilterResults) {
                // The unchecked cast holds because performFiltering always stores a List<String>
                // in values.
                filteredItems = filterResults.values as List<String>

                if (filterResults.count > 0) {
                    notifyDataSetChanged()
                } else {
                    notifyDataSetInvalidated()
                }
            }
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val layoutId = if (AppFlags.isProUser()) {
            R.layout.item_dapp_history_pro
        } else {
            R.layout.item_dapp_history
        }

        val view = convertView ?: LayoutInflater.from(context).inflate(layoutId, parent, false)

        val data = getItem(position)!!
        view.findViewById<TextView>(ViewIds.txtDappUrl).text = data

        view.setOnClickListener {
            listener.onItemSelected(data)
        }
        return view
    }

    fun updateItems(items: List<String>) {
        this.items = items
        // Both fields refer to the same list here. This adapter only reassigns them and never
        // changes either list in place.
        this.filteredItems = this.items
        notifyDataSetChanged()
    }

}
