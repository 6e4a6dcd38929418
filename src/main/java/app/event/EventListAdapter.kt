/*
 * Binds a list of Event items into RecyclerView rows. updateData either appends a page and redraws
 * everything, or replaces the whole list and lets DiffUtil dispatch only the changed rows. Each
 * EventViewHolder fills its row from the event's first coin, title and scheduled time. It also
 * wires taps on the title, the two buttons, the coin area and the logo to open a page in
 * WebViewActivity.
 */
package app.event

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import adapter.BaseListAdapter
import adapter.BaseViewHolder
import app.config.DateFormats
import app.extensions.loadImageInto
import app.settings.AppUtils
import app.settings.DateUtils
import app.setup.ViewIds
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.screen.webview.WebViewActivity
import com.fenbefen.wallet.service.event.Event

class EventListAdapter : BaseListAdapter<Event>() {
    override fun getLayoutId(viewType: Int): Int = R.layout.item_event

    override fun createViewHolder(view: View, viewType: Int): BaseViewHolder<Event> {
        // Every row holder is handed the base adapter's itemsInternal list.
        return EventViewHolder(view, itemsInternal)
    }

    /**
     * isClear false appends newData after the current rows, and isClear true replaces them all;
     * the fragment passes true exactly when it loaded page 1, so a new filter resets the list and
     * later pages extend it.
     */
    fun updateData(newData: List<Event>, isClear: Boolean) {
        if (!isClear) {
            listItems.addAll(newData)
            notifyDataSetChanged()
        } else {
            // Diff old and new lists so only changed rows are redrawn
            val diffCallback = object : DiffUtil.Callback() {
                override fun getOldListSize(): Int {
                    return listItems.size
                }

                override fun getNewListSize(): Int {
                    return newData.size
                }

                override fun areItemsTheSame(oldItemPos: Int, newItemPos: Int): Boolean {
                    // Rows count as the same event when their ids match, which lets DiffUtil
                    // report moves and keep unchanged rows in place.
                    return listItems[oldItemPos].id == newData[newItemPos].id
                }

                override fun areContentsTheSame(oldItemPos: Int, newItemPos: Int): Boolean {
                    // Rows are compared by their whole event, so a changed event is rebound.
                    return listItems[oldItemPos] == newData[newItemPos]
                }
            }
            // The diff must be computed while listItems still holds the old rows, because the
            // callback reads them; clearing first would make the old size zero.
            val diffResult = DiffUtil.calculateDiff(diffCallback)
            this.listItems.clear()
            listItems.addAll(newData)

            // Dispatching after the swap means rows rebound by the resulting notifications read
            // the new data.
            diffResult.dispatchUpdatesTo(this)
        }
    }

    inner class EventViewHolder(itemView: View, listItem: ArrayList<Event>) : BaseViewHolder<Event>(itemView, listItem) {
        override fun bind(item: Event, position: Int, itemCount: Int) {
            // Built from the first coin's id and opened when the coin area or logo is tapped;
            // every row reads coins[0], so each event is expected to carry at least one coin.
            val linkCoin = "https://coinmarketcap.com/currencies/" + item.coins[0].id

            // Multi-coin events show the first coin's full name plus a count of the rest: 2 coins
            // give "and 1 other", and 4 coins give "and 3 others".
            if (item.coins.size > 1) {
                itemView.findViewById<TextView>(ViewIds.tvCoinName).text = item.coins[0].fullName

                val text: String = if (item.coins.size == 2)
                    "and 1 other"
                else
                    "and ${item.coins.size - 1} others"

                itemView.findViewById<TextView>(ViewIds.tvCoinSymbol).text = text

            } else {
                // A single coin shows its short name, with its symbol in parentheses, e.g. symbol
                // ABC displays as "(ABC)".
                itemView.findViewById<TextView>(ViewIds.tvCoinName).text = item.coins[0].name
                itemView.findViewById<TextView>(ViewIds.tvCoinSymbol).text = "(${item.coins[0].symbol})"
            }

            itemView.findViewById<TextView>(ViewIds.tvTitle).text = item.title + " »"
            itemView.findViewById<TextView>(ViewIds.tvDate).text = DateUtils.formatTimestamp(item.scheduledAt, DateFormats.dateFormat)

            val imgCoin = itemView.findViewById<ImageView>(ViewIds.imgCoin)
            // The logo URL comes from the first coin's symbol, and the placeholder is passed for
            // display until it loads.
            imgCoin.loadImageInto(AppUtils.buildLogoUrl(item.coins[0].symbol), placeholder = R.drawable.ic_coindefault)

            // Listeners are set again on every bind, so a recycled row opens the URLs of the event
            // it now shows, not those of its previous event.
            itemView.findViewById<Button>(ViewIds.btnSource).setOnClickListener {
                WebViewActivity.launch(itemView.context, item.sourceUrl)
            }

            itemView.findViewById<Button>(ViewIds.btnProof).setOnClickListener {
                WebViewActivity.launch(itemView.context, item.proofUrl)
            }

            // Tapping the title opens the same source page as the source button.
            itemView.findViewById<TextView>(ViewIds.tvTitle).setOnClickListener {
                WebViewActivity.launch(itemView.context, item.sourceUrl)
            }

            itemView.findViewById<LinearLayout>(ViewIds.llCoin).setOnClickListener {
                WebViewActivity.launch(itemView.context, linkCoin)
            }

            imgCoin.setOnClickListener {
                WebViewActivity.launch(itemView.context, linkCoin)
            }
        }
    }
}
