/*
 * Backs a searchable contact list. The full source list is in items, and filteredItems holds the
 * subset that is on screen, so getCount, getItem and getView read only filteredItems. The Filter
 * narrows items by a case-insensitive substring match on each label and publishes a fresh copy
 * into filteredItems. updateItems replaces the source and resets the view to every contact. In
 * each row, a tap on the row goes to the ContactActionListener as add and a tap on the star goes
 * to it as remove. The reliable badge opens a message dialog.
 */
package app.order.lending

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.approve.DialogType
import app.config.AppFlags
import app.extensions.loadImageInto
import app.extensions.showMessageDialog
import app.setup.ViewIds
import com.fenbefen.wallet.android.R
import de.hdodenhof.circleimageview.CircleImageView
import java.util.Locale
import wallet.model.WalletContact

class ContactBookAdapter(context: Context, resource: Int, objects: List<WalletContact>, val listener: ContactActionListener) :
    ArrayAdapter<WalletContact>(context, resource, objects) {

    private var items: List<WalletContact> = objects
    /**
     * Starts empty, so no rows appear until updateItems or a filter pass fills it. getCount and
     * getItem read only this list, never items.
     */
    private var filteredItems: MutableList<WalletContact> = mutableListOf()

    interface ContactActionListener {
        fun onItemAdd(item: WalletContact)
        fun onItemRemove(item: WalletContact)
    }

    override fun getItem(position: Int): WalletContact? {
        return filteredItems[position]
    }

    override fun getCount(): Int {
        return filteredItems.size
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * Runs off the main thread, as the Filter contract requires. A null or empty
             * constraint passes items through whole. Otherwise the key is lowercased: for example
             * "Al" becomes "al", which keeps "Alice" and drops "Bob".
             */
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val key = constraint?.toString()?.lowercase(Locale.getDefault())
                val results = FilterResults()
                val filteredItems = if (key.isNullOrEmpty()) {
                    items
                } else {
                    items.filter {
                        val filter = it.label.lowercase(Locale.getDefault())
                        filter.contains(key)
                    }
                }
                results.values = filteredItems
                results.count = filteredItems.size
                return results
            }

            override fun publishResults(constraint: CharSequence?, filterResults: FilterResults) {
                // Building a new list here means filteredItems never shares its object with items,
                // so the clear() in updateItems cannot empty the source list.
                filteredItems = (filterResults.values as? List<*>)?.filterIsInstance<WalletContact>()?.toMutableList() ?: mutableListOf()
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
            R.layout.item_contact_book_pro
        } else {
            R.layout.item_contact_book
        }

        val view = convertView ?: LayoutInflater.from(context).inflate(layoutId, parent, false)

        // position comes from getCount, which is sized from filteredItems, so the index stays in
        // range as long as that list is unchanged.
        val data = getItem(position)!!
        view.findViewById<TextView>(ViewIds.txtContactName).text = data.label
        view.findViewById<TextView>(ViewIds.txtContactAddress).text = data.address
        view.findViewById<ImageView>(ViewIds.iv_reliable).visibility = if (data.isReliable) View.VISIBLE else View.GONE

        view.findViewById<ImageView>(ViewIds.imgStar).setImageResource(
            if (data.isFriend) {
                R.drawable.ic_star
            } else {
                R.drawable.ic_star_border
            },
        )

        view.findViewById<de.hdodenhof.circleimageview.CircleImageView>(ViewIds.iv_avatar).visibility =
            if (data.avatar.isEmpty()) View.GONE else View.VISIBLE
        view.findViewById<CircleImageView>(ViewIds.iv_avatar).loadImageInto(data.avatar)

        view.setOnClickListener {
            listener.onItemAdd(data)
        }

        view.findViewById<ImageView>(ViewIds.imgStar).setOnClickListener {
            listener.onItemRemove(data)
        }

        view.findViewById<ImageView>(ViewIds.iv_reliable).setOnClickListener {
            // The dialog needs a fragment manager, so if the context is not an AppCompatActivity
            // the tap does nothing.
            val activity = context as? AppCompatActivity ?: return@setOnClickListener
            val markResult = context.getString(R.string.hint_reliable_mcash)

            showMessageDialog(markResult, activity.supportFragmentManager, DialogType.SUCCESS)
        }

        return view
    }

    fun updateItems(items: List<WalletContact>) {
        this.items = items
        filteredItems.clear()
        filteredItems.addAll(this.items)
        notifyDataSetChanged()
    }

}
