/*
 * Binds badge rows, where each item is a Triple whose level picks an icon and whose "count/total"
 * progress string fills two text views. The pro flag from AppFlags is read on every layout and
 * bind call to choose between the pro layout, icons and theme colors and the standard resources.
 */
package app.swap.badges

import adapter.BaseListAdapter
import adapter.BaseViewHolder
import adapter.ItemClickListener
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.config.AppFlags
import app.extensions.getThemeColor
import app.setup.ViewIds
import com.fenbefen.wallet.android.R

class BadgeSectionAdapter(itemClickListener: ItemClickListener<Any>) : BaseListAdapter<Any>(itemClickListener)  {

    /**
     * The layout depends only on the pro flag, and viewType is ignored, so every row uses the same
     * layout.
     */
    override fun getLayoutId(viewType: Int): Int = if (AppFlags.isProUser()) {
        R.layout.item_badges_section_pro
    } else {
        R.layout.item_badges_section
    }

    /**
     * The !! throws a NullPointerException if no click listener was set on the base adapter.
     */
    override fun createViewHolder(view: View, viewType: Int) = BadgeViewHolder(view, items, listener!!)

    inner class BadgeViewHolder(itemView: View, items: ArrayList<Any>, listener: ItemClickListener<Any>) :
        BaseViewHolder<Any>(itemView, items, listener) {
        override fun bind(badge: Any, position: Int, viewType: Int) {
            // first holds the badge level, second the progress as "count/total"
            val badgeD = badge as Triple<*, *, *>

            val ctx = itemView.context
            val badgeIcon = itemView.findViewById<ImageView>(ViewIds.imgBadge)
            val level = badgeD.first

            badgeIcon.setImageResource(
                if (AppFlags.isProUser()) {
                    // Only "basic" and "extensive" are matched, and any other level, including
                    // null, gets the expert icon.
                    when (level) {
                        "basic" -> R.drawable.ic_badge_basic_pro
                        "extensive" -> R.drawable.ic_badge_extensive_pro
                        else -> R.drawable.ic_badge_expert_pro
                    }
                } else {
                    when (level) {
                        "basic" -> R.drawable.ic_badge_basic
                        "extensive" -> R.drawable.ic_badge_extensive
                        else -> R.drawable.ic_badge_expert
                    }
                }
            )

            val tvLevel = itemView.findViewById<TextView>(ViewIds.tvBadgeLevel)
            // This cast throws if the first element is not a String, even though the icon step
            // above accepted any value.
            tvLevel.text = level as String

            // For "3/10" this gives count "3" and maximum "10". A value with no slash, such as
            // "5", yields "5" for both, which counts as complete below.
            val value = (badgeD.second as String).split("/")
            var count = value.first().trim()
            val maximum = value.last().trim()
            itemView.findViewById<TextView>(ViewIds.tvBadgeCount).text = count
            itemView.findViewById<TextView>(ViewIds.tvBadgeTotal).text = "/$maximum"

            // Completion is a plain comparison of the trimmed strings, so "5/5" highlights the
            // total but "05/5" does not.
            if(AppFlags.isProUser()) {
                itemView.findViewById<TextView>(ViewIds.tvBadgeTotal).setTextColor(
                    if (count == maximum) ctx.getThemeColor(R.attr.primary_text_color)
                    else ctx.getThemeColor(R.attr.secondary_text_color)
                )
            } else {
                itemView.findViewById<TextView>(ViewIds.tvBadgeTotal).setTextColor(
                    if (count == maximum) ctx.getColor(R.color.yellow)
                    else ctx.getColor(R.color.white)
                )
            }

        }
    }


}
