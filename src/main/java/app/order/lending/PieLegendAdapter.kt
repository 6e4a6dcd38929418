/*
 * Binds chart Section entries into legend rows that each show a title and a colour swatch. The
 * adapter picks a pro or regular row layout when holders are created. Each holder tints the swatch
 * with the section's colour. When the row carries FlexboxLayoutManager params, the holder lets the
 * row grow to fill its line and aligns it to the end of the line.
 */
package app.order.lending

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.config.AppFlags
import app.setup.ViewIds
import com.google.android.flexbox.FlexboxLayoutManager
import com.fenbefen.wallet.android.R
import com.google.android.flexbox.AlignSelf
import wallet.model.Section

class PieLegendAdapter(
    private var pieLegends: ArrayList<Section>
) : RecyclerView.Adapter<PieLegendAdapter.PieLegendHolder>() {

    /**
     * Set in onCreateViewHolder and used only there for inflation.
     */
    private lateinit var context: Context

    override fun onBindViewHolder(holder: PieLegendHolder, position: Int) {
        // The section is read at holder.adapterPosition rather than the position argument.
        val pieLegend = pieLegends[holder.adapterPosition]
        holder.bind(pieLegend)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PieLegendHolder {
        context = parent.context

        // Choose the pro or the regular layout
        val layoutId = if (AppFlags.isProUser()) {
            R.layout.item_legend_piechart_pro
        } else {
            R.layout.item_legend_piechart
        }

        // The row is inflated with a null root, so it carries no parent layout params from
        // inflation.
        val view = View.inflate(context, layoutId, null)
        return PieLegendHolder(view)
    }

    override fun getItemCount() = pieLegends.size

    class PieLegendHolder(val containerView: View) : RecyclerView.ViewHolder(containerView) {

        @SuppressLint("WrongConstant")
        fun bind(pieLegend: Section) {
            containerView.findViewById<TextView>(ViewIds.tvLegendName).text = pieLegend.title
            containerView.findViewById<ImageView>(ViewIds.imvLegendColor)
                .backgroundTintList = ColorStateList.valueOf(pieLegend.color)

            val layoutParams = containerView.layoutParams
            // The flex settings apply only when the row already has FlexboxLayoutManager params;
            // otherwise its params stay unchanged.
            if (layoutParams is FlexboxLayoutManager.LayoutParams) {
                // flexGrow 1 lets each legend item share leftover space in its flex line, and
                // FLEX_END places it at the end of the cross axis.
                layoutParams.flexGrow = 1f
                layoutParams.alignSelf = AlignSelf.FLEX_END
            }
        }
    }
}
