/*
 * List adapter for label/value transaction fields, with a pro or regular row layout. Each holder
 * writes the label and value, and forwards taps on the action icon to itemClickListener with the
 * field and its position. The value text gets a two-colour gradient for pro users and a plain
 * secondary text colour otherwise.
 */
package app.order.lending

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import app.chart.view.applyGradient
import app.config.AppFlags
import app.extensions.getAppColor
import app.extensions.resolveThemeAttr
import adapter.BaseListAdapter
import adapter.BaseViewHolder
import adapter.ItemClickListener
import app.setup.ViewIds
import com.fenbefen.wallet.android.R
import transaction.TransactionField

class TransactionFieldAdapter(
    val itemClickListener: ItemClickListener<TransactionField>
) : BaseListAdapter<TransactionField>() {

    override fun createViewHolder(view: View, viewType: Int): BaseViewHolder<TransactionField> {
        // The holder receives the adapter's items list along with the row view.
        return TransactionFieldHolder(view, items)
    }

    override fun getLayoutId(position: Int): Int {
        // The flag is read per position request, and the same layout is returned for every
        // position.
        return if (AppFlags.isProUser()) {
            R.layout.item_transaction_field_pro
        } else {
            R.layout.item_transaction_field
        }
    }

    /**
     * Declared inner so the holder can reach the adapter's itemClickListener.
     */
    inner class TransactionFieldHolder(
        itemView: View,
        listData: ArrayList<TransactionField>
    ) : BaseViewHolder<TransactionField>(itemView, listData) {

        override fun bind(t: TransactionField, position: Int, viewType: Int) {
            // Data set karein
            itemView.findViewById<TextView>(ViewIds.tvLabel).text = t.label
            itemView.findViewById<TextView>(ViewIds.tvValue).text = t.value

            // Action button click
            itemView.findViewById<AppCompatImageView>(ViewIds.imvAction).setOnClickListener { view ->
                onItemClick(t, position, view)
            }

            // --- UI THEME HANDLING ---

            // 1. Text Color fetch karein
            val textColorRes1 = itemView.context.resolveThemeAttr(R.attr.secondary_text_color)
            // Both values resolve the same theme attribute, so color1 and color2 end up equal.
            val textColorRes2 = itemView.context.resolveThemeAttr(R.attr.secondary_text_color)

            // The pro flag is checked again on each bind, apart from the layout choice.
            if (AppFlags.isProUser()) {
                // =========================================
                // PRO USER: Gradient apply karein
                // =========================================

                // 1. Pehle resolved colors nikaalein
                val color1 = getAppColor(textColorRes1)
                // getAppColor turns the resolved theme value into a colour for applyGradient.
                val color2 = getAppColor(textColorRes2)

                // 2. Gradient apply karein
                itemView.findViewById<TextView>(ViewIds.tvValue).applyGradient(color1, color2)

            } else {
                // =========================================
                // Normal USER: sirf text color set karein
                // =========================================
                itemView.findViewById<TextView>(ViewIds.tvValue).setTextColor(
                    getAppColor(textColorRes1)
                )
            }
        }

        /**
         * Only the field and position are forwarded; the tapped view is not passed to the
         * listener.
         */
        private fun onItemClick(t: TransactionField, position: Int, view: View) {
            itemClickListener.onItemClick(t, position)
        }
    }
}
