/*
 * Adapts lucky-wheel prizes to list rows, where the constructor flag picks the horizontal or
 * vertical item layout once for the whole list. BaseListAdapter gets layout ids and holders
 * through the two overrides, and each holder binds the title, description, image and a striped
 * background tint.
 */
package app.luckywheel

import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import adapter.BaseListAdapter
import adapter.BaseViewHolder
import app.config.AppFlags
import app.extensions.DailyGlideProvider
import app.extensions.getAppColor
import app.setup.ViewIds
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.model.lucky.LuckyPrize

class LuckyPrizeAdapter(private val horizontal: Boolean) : BaseListAdapter<LuckyPrize>() {

    val isHorizontal get() = horizontal

    override fun createViewHolder(view: View, viewType: Int): BaseViewHolder<LuckyPrize> {
        return LuckyPrizeViewHolder(view, itemsInternal)
    }

    override fun getLayoutId(viewType: Int): Int {
        return if (horizontal) {
            R.layout.item_luckywheel_prize_horizontal
        } else {
            R.layout.item_luckywheel_prize
        }
    }

    inner class LuckyPrizeViewHolder(itemView: View, listItem: ArrayList<LuckyPrize>) : BaseViewHolder<LuckyPrize>(itemView, listItem) {

        override fun bind(item: LuckyPrize, position: Int, extra: Int) {
            // Rows alternate by position parity, so 0, 2 and 4 take the first colour and 1, 3 and
            // 5 the second. The dark theme also splits by pro status, and the light theme ignores
            // it.
            val backgroundColor = if (AppFlags.isDarkThemeSelected()){
                if (AppFlags.isProUser()) {
                    if (position % 2 == 0) R.color.black_6 else R.color.black
                } else {
                    if (position % 2 == 0) R.color.blue_13 else R.color.blue_14
                }
            } else {
                if (position % 2 == 0) R.color.grey_5 else R.color.white
            }
            // Vertical rows add the remaining count, so a title "Phone" with remain 3 shows "Phone
            // (3)", while horizontal rows show the title alone.
            itemView.findViewById<TextView>(ViewIds.tvPrizeTitle).text = if (isHorizontal) item.title else "${item.title} (${item.remain})"
            // The ?. skips the description when the inflated layout has no such view.
            itemView.findViewById<TextView>(ViewIds.tvPrizeDescription)?.text = item.description
            itemView.backgroundTintList = ColorStateList.valueOf(getAppColor(backgroundColor))
            DailyGlideProvider.createDailyGlideRequest(itemView.context).load(item.imageUrl)
                    .into(itemView.findViewById<ImageView>(ViewIds.ivPrizeImage))
        }
    }
}
