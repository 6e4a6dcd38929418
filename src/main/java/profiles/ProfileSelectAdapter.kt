/*
 * Adapts the profile list for a select control. The closed view and each dropdown row both go
 * through bindRow, with different layout, width, padding and arrow settings. Each inflated view
 * stores its view holder in its tag, so later reuse skips the findViewById lookups. The first item
 * is drawn in a muted normal weight and the others bold, using theme or gradient colors that
 * depend on the pro flag. findPositionById maps a profile id back to its index.
 */
package profiles

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import app.config.AppFlags
import app.extensions.getDimenPx
import app.extensions.getThemeColor
import app.extensions.hide
import app.extensions.show
import app.chart.view.applyGradient

import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.model.Profile

/**
 * The list is kept as a property so findPositionById searches the same list that ArrayAdapter
 * displays. Resource 0 is passed because bindRow inflates the views itself.
 */
class ProfileSelectAdapter(context: Context, val profiles: List<Profile>) :
    ArrayAdapter<Profile>(context, 0, profiles) {

    /**
     * A reused convertView must carry a SelectProfileViewHolder in its tag. Otherwise the cast
     * fails.
     */
    private fun bindRow(position: Int, convertView: View?, parent: ViewGroup, layoutRes: Int, isDropDown: Boolean = false): View {
        val holder: SelectProfileViewHolder
        var itemVIew = convertView
        if (itemVIew == null) {
            itemVIew = LayoutInflater.from(context).inflate(layoutRes, parent, false)
            holder = SelectProfileViewHolder(itemVIew)
            itemVIew.tag = holder
        } else {
            holder = itemVIew.tag as SelectProfileViewHolder
        }

        // If getItem returns null, the recycled view is returned unchanged.
        getItem(position)?.let { item ->
            val context = holder.nameView.context
            val normalTextColor = if (AppFlags.isProUser()) context.getThemeColor(R.attr.primary_text_color) else context.getThemeColor(R.attr.secondary_text_color)

            holder.nameView.text = item.name
            // Dropdown rows hide the arrow and use a fixed width with even padding. The closed
            // view shows the arrow at full width with tighter padding.
            if (isDropDown) {
                holder.arrowView.hide()
                holder.wrapperView.layoutParams.width =
                    getDimenPx(R.dimen._196sdp)
                val space = getDimenPx(R.dimen._8sdp)
                holder.wrapperView.setPadding(space, space, space, space)

            } else {
                if (!AppFlags.isProUser()) {
                    // The fixed background applies only to the closed view for non-pro users.
                    holder.wrapperView.setBackgroundColor(Color.parseColor("#1a000000"))
                }
                holder.arrowView.show()
                holder.wrapperView.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                val padding_top_bottom = getDimenPx(R.dimen._2sdp)
                val padding_start_end = getDimenPx(R.dimen._6sdp)
                holder.wrapperView.setPadding(padding_start_end, padding_top_bottom, padding_start_end, padding_top_bottom)
            }

            // Each branch sets typeface and color itself, so a recycled view does not keep the
            // previous row's style.
            if (position == 0) {
                holder.nameView.setTextColor(context.getThemeColor(R.attr.secondary_light))
                holder.nameView.setTypeface(null, Typeface.NORMAL)
                holder.arrowView.setColorFilter(context.getThemeColor(R.attr.secondary_light))
            } else {
                holder.nameView.setTypeface(null, Typeface.BOLD)
                holder.arrowView.setColorFilter(normalTextColor)
                if (AppFlags.isProUser()) {
                    holder.nameView.applyGradient(
                        context.getThemeColor(R.attr.color_primary_light),
                        context.getThemeColor(R.attr.color_primary)
                    )
                } else {
                    holder.nameView.setTextColor(normalTextColor)
                }
            }
        }
        return itemVIew!!
    }

    /**
     * Linear scan that returns the first match, or null if no id matches. Example: ids [4, 9] and
     * id 9 give 1.
     */
    fun findPositionById(id: Int): Int? {
        profiles.forEachIndexed { index, profile ->
            if (profile.id == id) {
                return index
            }
        }
        return null
    }

    /**
     * Only dropdown rows pass true, which selects the dropdown sizing in bindRow.
     */
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
        bindRow(
            position,
            convertView,
            parent,
            if (AppFlags.isProUser()) R.layout.item_select_profile_pro else R.layout.item_select_profile,
            true
        )

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        bindRow(
            position,
            convertView,
            parent,
            if (AppFlags.isProUser()) R.layout.item_select_profile_pro else R.layout.item_select_profile
        )

    /**
     * Looks up the three child views once per inflated row.
     */
    private class SelectProfileViewHolder(itemView: View) {
        val wrapperView: View = itemView.findViewById(R.id.rlWrapper)
        val nameView: TextView = itemView.findViewById(R.id.tvProfileName)
        val arrowView: ImageView = itemView.findViewById(R.id.imvArrow)
    }
}
