/*
 * Binds Arbitrage signals to item_arbitrage rows. setItems swaps in the whole list and redraws it,
 * and each bind looks up its four TextViews by id and fills them from the signal at that position.
 */
package app.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import arbitrage.Arbitrage
import com.fenbefen.wallet.android.R

/** The arbitrage signals of ArbitrageActivity: pair, where to buy and sell at what price, ROI. */
class ArbitrageAdapter : RecyclerView.Adapter<ArbitrageAdapter.Holder>() {

    private var items: List<Arbitrage> = emptyList()

    fun setItems(list: List<Arbitrage>?) {
        // A null list shows no rows.
        items = list.orEmpty()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_arbitrage, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val signal = items[position]
        holder.itemView.findViewById<TextView>(R.id.tvPair).text = "${signal.baseCoin}/${signal.quoteCoin}"
        // toPlainString avoids exponent form, so a price of 1E-7 shows as 0.0000001.
        holder.itemView.findViewById<TextView>(R.id.tvBuyAt).text = "${signal.buyName} ${signal.avgAsk.toPlainString()}"
        holder.itemView.findViewById<TextView>(R.id.tvSellAt).text = "${signal.sellName} ${signal.avgBid.toPlainString()}"
        // roi is printed as it is, with % appended, so 1.25 shows as 1.25%.
        holder.itemView.findViewById<TextView>(R.id.tvRoi).text = "${signal.roi.toPlainString()}%"
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view)
}
