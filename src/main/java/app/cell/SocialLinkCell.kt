package app.cell

import android.content.Context
import android.widget.TextView
import app.setup.ViewIds
import com.fenbefen.wallet.android.R

/**
 * A social network link row: the item pairs the network name ("facebook", "twitter") with the
 * link's URL. The row shows the name capitalised; the URL is what a click on the row opens.
 */
class SocialLinkCell(link: Pair<String, String>) : CellAdapter<Pair<String, String>>(link) {
    override fun getLayoutId() = R.layout.cell_social_link

    override fun bind(holder: CellViewHolder, position: Int, context: Context, payload: Any?) {
        holder.view.findViewById<TextView>(ViewIds.tvSocialName).text =
            item.first.replaceFirstChar { it.uppercase() }
    }
}
