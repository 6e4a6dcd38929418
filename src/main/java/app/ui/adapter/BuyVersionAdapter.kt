/*
 * Keeps one picked plan index beside the list. Assigning items resets it to the first plan, and a
 * row tap moves it to that row; both redraw every row, so at most one radio shows checked.
 */
package app.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.model.MidasProPrice
import com.fenbefen.wallet.android.R

/** The Pro price plans of ProVersionActivity: one row each, a tap picks the plan (select). */
class BuyVersionAdapter : RecyclerView.Adapter<BuyVersionAdapter.Holder>() {

    var items: List<MidasProPrice> = emptyList()
        set(value) {
            field = value
            // Reset so the pick never keeps an index from the old list.
            select = 0
            notifyDataSetChanged()
        }

    /** The index in items of the picked plan. */
    var select: Int = 0
        private set

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_pro_price, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val price = items[position]
        // The radio's state comes only from select, so a radio the user toggled is set back at the
        // next bind.
        holder.itemView.findViewById<RadioButton>(R.id.rbPrice).isChecked = position == select
        holder.itemView.findViewById<TextView>(R.id.tvPriceDescription).text = price.description
        holder.itemView.findViewById<TextView>(R.id.tvPriceAmount).text = "${price.amount} ${price.token}"
        holder.itemView.setOnClickListener {
            // adapterPosition is read at tap time, so the index stays right after rows move.
            select = holder.adapterPosition
            notifyDataSetChanged()
        }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view)
}
