/*
 * Feeds a RecyclerView with the fixed fiat list that the view model returns from getCurrencies,
 * inflating one row per currency. Both the item count and each bind read that same list, so
 * positions line up. Each bound row shows the currency's icon and name, plus a check mark when its
 * id equals the view model's stored default currency.
 */
package app.drarera

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.setup.ViewIds
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.model.drarera.Currency
import kotlinx.android.extensions.LayoutContainer

class CurrencyAdapter(private val viewModel: DrareRaViewModel) : RecyclerView.Adapter<CurrencyAdapter.CurrencyViewHolder>() {

    override fun onBindViewHolder(holder: CurrencyAdapter.CurrencyViewHolder, position: Int) {
        // An out-of-range position leaves the holder as it is instead of throwing, because
        // getOrNull yields null and the early return skips the bind.
        val currency = viewModel.getCurrencies().getOrNull(position) ?: return
        holder.bindCurrency(currency)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): CurrencyAdapter.CurrencyViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_jalveno_choose_currency, parent, false)

        return CurrencyViewHolder(view)
    }

    override fun getItemCount(): Int{
        return viewModel.getCurrencies().size
    }


    /**
     * This is an inner class so bindCurrency can read the outer view model's defaultCurrency; it
     * looks up views by id on every bind.
     */
    inner class CurrencyViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {

        fun bindCurrency(currency: Currency) {
            val defaultCurrency = viewModel.defaultCurrency
            val isDefault = defaultCurrency.id == currency.id

            // The stored default currency is shown as checked
            if(isDefault){
                containerView.findViewById<ImageView>(ViewIds.ivCheck).setImageResource(R.drawable.ic_success)
            }
            else{
                containerView.findViewById<ImageView>(ViewIds.ivCheck).setImageResource(R.drawable.ic_pin_dot_empty)
            }

            containerView.findViewById<ImageView>(ViewIds.ivCurrencyIcon).setImageResource(currency.iconRes)
            containerView.findViewById<TextView>(ViewIds.tvCurrencyName).text = currency.name
        }
    }

}
