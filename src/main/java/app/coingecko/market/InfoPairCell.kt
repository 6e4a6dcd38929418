/*
 * Shows one nullable title/value pair in a row, and alternates the row background by position.
 */
package app.coingecko.market

import android.content.Context
import android.widget.TextView
import app.cell.CellAdapter
import app.cell.CellViewHolder
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.view.customviews.GradientTextView
import app.extensions.getThemeColor
import app.extensions.selectIf
import app.setup.ViewIds

class InfoPairCell(val data: Pair<String?, String?>) :
    CellAdapter<Pair<String?, String?>>(data) {
    override fun bind(
        holder: CellViewHolder,
        position: Int,
        context: Context,
        payload: Any?
    ) {
        val view = holder.containerView
        // Kotlin evaluates (position and 1) == 0 here, which is true for even positions. So
        // positions 0, 2, 4 get one theme color and 1, 3, 5 get the other, giving stripes.
        view.setBackgroundColor(context.getThemeColor(selectIf(
            position and 1 == 0,
            R.attr.color_background,
            R.attr.dropdown_selected_color
        )))

        // A null first or second sets the TextView to empty text.
        view.findViewById<TextView>(ViewIds.tvTitle).text = data.first
        view.findViewById<GradientTextView>(ViewIds.tvValue).text = data.second
    }

    override fun getLayoutId() = R.layout.cell_coingecko_info_pro
}
