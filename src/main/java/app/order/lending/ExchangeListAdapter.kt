/*
 * Shows a fixed list of Exchange entries in a RecyclerView, with each row showing the exchange's
 * logo and display name. Tapping a row calls the given lambda with that Exchange.
 */
package app.order.lending

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.config.AppFlags
import app.config.Exchange
import app.setup.ViewIds
import com.fenbefen.wallet.android.R

class ExchangeListAdapter(
    private val exchanges: List<Exchange>,
    private val itemClickListener: ((Exchange) -> Unit),
) : RecyclerView.Adapter<ExchangeListAdapter.ExchangeViewHolder>() {

    override fun onBindViewHolder(holder: ExchangeViewHolder, position: Int) =
        holder.bind(exchanges[position], itemClickListener)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExchangeViewHolder {
        // The pro layout is inflated for every user. bind adapts it for non-pro users instead of
        // switching layouts.
        val inflatedView = View.inflate(parent.context, R.layout.item_exchange_pro, null)
        return ExchangeViewHolder(inflatedView)
    }

    override fun getItemCount() = exchanges.size

    class ExchangeViewHolder(val containerView: View) : RecyclerView.ViewHolder(containerView) {

        fun bind(exchange: Exchange, itemClickListener: ((Exchange) -> Unit)) {
            // Non-pro rows set the layout's background color to transparent because they reuse the
            // pro layout.
            if (!AppFlags.isProUser()) {
                containerView.findViewById<LinearLayout>(ViewIds.layoutExchange).setBackgroundColor(Color.TRANSPARENT)
            }
            containerView.findViewById<ImageView>(ViewIds.imgExchangeLogo).setImageResource(exchange.logoRes)
            containerView.findViewById<TextView>(ViewIds.txtExchangeName).text = exchange.displayName
            // The click listener is set again on every bind, so a recycled holder reports the
            // exchange it currently shows.
            containerView.findViewById<LinearLayout>(ViewIds.layoutExchange).setOnClickListener {
                itemClickListener(exchange)
            }
        }
    }
}
