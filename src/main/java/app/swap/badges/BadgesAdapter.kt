/*
 * Feeds a RecyclerView with one flat list that mixes group headers, stored as Triple values, and
 * BadgesDetail rows. getItemViewType picks a row kind from three things: the position, the header
 * check and the grid's current spanCount. getLayoutId and createViewHolder then map that kind to a
 * layout and a holder, and pro users get separate layouts. The span lookup set up in init makes
 * headers fill a whole row, and toggleColumns switches between one and three columns. updateData
 * copies in the first list directly and diffs later lists against the current one.
 */
package app.swap.badges

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.PorterDuff
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import badges.BadgesDetail
import adapter.BaseListAdapter
import adapter.BaseViewHolder
import adapter.ItemClickListener
import app.config.AppFlags
import app.extensions.getAppColor
import app.extensions.getAppDrawable
import app.extensions.getThemeColor
import app.extensions.hide
import app.extensions.loadImageInto
import app.extensions.show
import app.setup.ViewIds
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.screen.badges.BadgeItemType

/**
 * layoutManager is optional. Without it no span lookup is installed, and getItemViewType treats
 * the span count as 1, so every badge row uses the list kind. showDetailHeader turns position 0
 * into a detail header.
 */
class BadgesAdapter(val layoutManager: GridLayoutManager? = null, private val showDetailHeader: Boolean = false, listener: ItemClickListener<Any>) : BaseListAdapter<Any>(listener) {


    /**
     * Only toggleColumns changes this. It mirrors the span count that method sets: 1 when true, 3
     * when false.
     */
    var singleColumn: Boolean = false
        private set

    init {
        // Every non-header cell takes one span, so a row holds spanCount badges side by side.
        layoutManager?.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Group headers take the whole row
                if (isHeader(position)) {
                    return layoutManager?.spanCount ?: 1
                }

                return 1
            }
        }
    }

    /**
     * Headers are the only Triple entries and badge rows are BadgesDetail, so the type check alone
     * tells them apart. The position must lie inside items.
     */
    private fun isHeader(position: Int): Boolean {
        return items[position] is Triple<*, *, *>
    }

    /**
     * Saturation 0 removes all colour and 1 gives the identity matrix. Setting the identity
     * explicitly matters because recycled views would otherwise keep the grey filter from an
     * earlier unachieved badge.
     */
    private fun setGrayscale(view: ImageView, grayscale: Boolean) {
        val colorMatrix = ColorMatrix()
        colorMatrix.setSaturation(if (grayscale) 0f else 1f)
        view.colorFilter = ColorMatrixColorFilter(colorMatrix)
    }


    /**
     * The else branch covers TYPE_ITEM_LIST and any unlisted type, matching getLayoutId, which
     * falls back to the list layout in the same cases.
     */
    override fun createViewHolder(view: View, viewType: Int): BaseViewHolder<Any> {
        return when (viewType) {
            BadgeItemType.TYPE_HEAD.ordinal -> HeadHolder(view, items)
            BadgeItemType.TYPE_ITEM_GRID.ordinal -> GridHolder(view, items, listener!!)
            BadgeItemType.TYPE_ITEM_PROFILE.ordinal -> ProfileHolder(view, items, listener!!)
            BadgeItemType.TYPE_DETAIL_HEADER.ordinal -> DetailHolder(view, items)
            else -> ListHolder(view, items, listener!!)
        }
    }



    /**
     * Base binding shared by the grid, list and profile rows: image, name and a grey-out for
     * unachieved badges. It is open so ListHolder and ProfileHolder run it first and then add to
     * it.
     */
    open inner class GridHolder(itemView: View, listItem: ArrayList<Any>, listener: ItemClickListener<Any>) : BaseViewHolder<Any>(itemView, listItem, listener) {
        override fun bind(item: Any, position: Int, index: Int) {
            // Items that are not badges are left unbound instead of failing the cast.
            item as? BadgesDetail ?: return

            val imageView = itemView.findViewById<ImageView>(ViewIds.imvBadges)
            imageView.loadImageInto(item.image)

            itemView.findViewById<TextView>(ViewIds.tvBadgesName).text = item.badges.name

            val achievementIcon = itemView.findViewById<ImageView>(ViewIds.imvBadges)
            // Achieved badges show in full colour and all others in grey.
            setGrayscale(achievementIcon, !item.achieved)
        }
    }

    inner class ListHolder(itemView: View, listItem: ArrayList<Any>, listener: ItemClickListener<Any>) : GridHolder(itemView, listItem, listener) {
        override fun bind(item: Any, position: Int, index: Int) {
            super.bind(item, position, index)

            item as? BadgesDetail ?: return

            val progressBar: ProgressBar = itemView.findViewById(ViewIds.progressBadges)
            // Integer percentage, rounded down. currentValue 3 with requireValue 4 gives 300 / 4 =
            // 75, and 4 of 4 gives 100, which triggers the green tint below.
            progressBar.progress = (item.currentValue * 100 ) / item.requireValue
            if (progressBar.progress == 100) {
                progressBar.progressDrawable.setColorFilter(getAppColor(R.color.green_1), PorterDuff.Mode.SRC_IN)
            } else {
                // Cleared explicitly so that a recycled row which was green does not stay green.
                progressBar.progressDrawable.clearColorFilter()
            }

            // The text is set before the achieved check, so it is already current whenever an
            // unachieved badge shows it again.
            itemView.findViewById<TextView>(ViewIds.tvBadgesProcess).text = "%d/%d".format(item.currentValue, item.requireValue)

            // The check icons depend on the pro flag, matching the pro list layout that
            // getLayoutId picks.
            val checkboxSelectedIcon = if (AppFlags.isProUser()) R.drawable.ic_badges_checkbox_selected_pro else R.drawable.ic_badges_checkbox_selected
            val uncheckIcon = if (AppFlags.isProUser()) R.drawable.ic_badges_uncheck_pro else R.drawable.ic_badges_uncheck

            if (item.achieved) {
                itemView.findViewById<AppCompatImageView>(ViewIds.imvBadgesCheck).setImageResource(checkboxSelectedIcon)
                itemView.findViewById<TextView>(ViewIds.tvBadgesProcess).hide()
            }
            else {
                itemView.findViewById<AppCompatImageView>(ViewIds.imvBadgesCheck).setImageResource(uncheckIcon)
                itemView.findViewById<TextView>(ViewIds.tvBadgesProcess).show()
            }

        }
    }

    /**
     * Row used when the grid has five columns. Pro users get a plain theme background. Other users
     * get a distinct border for each of the first five adapter positions, and later positions keep
     * whatever background the view already has.
     */
    inner class ProfileHolder(itemView: View, listItem: ArrayList<Any>, listener: ItemClickListener<Any>) : GridHolder(itemView, listItem, listener) {
        override fun bind(item: Any, position: Int, index: Int) {
            super.bind(item, position, index)

            if (AppFlags.isProUser()) {
                val context = itemView.context
                itemView.setBackgroundColor(context.getThemeColor(R.attr.color_background))
            } else {
                when (position) {
                    0 -> itemView.background = getAppDrawable(R.drawable.bg_badges_border_01)
                    1 -> itemView.background = getAppDrawable(R.drawable.bg_badges_border_02)
                    2 -> itemView.background = getAppDrawable(R.drawable.bg_badges_border_03)
                    3 -> itemView.background = getAppDrawable(R.drawable.bg_badges_border_04)
                    4 -> itemView.background = getAppDrawable(R.drawable.bg_badges_border_05)
                }
            }
        }
    }

    inner class HeadHolder(itemView: View, listItem: ArrayList<Any>) : BaseViewHolder<Any>(itemView, listItem) {
        override fun bind(item: Any, position: Int, index: Int) {
            // This holder is bound only at positions where isHeader is true, so the unchecked cast
            // holds. first is the group title and second is the count text.
            val item = item as Triple<*, *, *>
            val context  = itemView.context

            itemView.findViewById<TextView>(ViewIds.tvHeaderTitle).text = item.first as String

            // Second value has the form "achieved / total"
            val badgeNumber = item.second as String
            // Example: "3 / 5" splits into "3 " and " 5", which trim to "3" and "5". A string
            // without "/" yields the same text for both parts, which then counts as complete.
            val currentAmount = badgeNumber.split("/").first().trim()
            val totalAmount = badgeNumber.split("/").last().trim()

            itemView.findViewById<TextView>(ViewIds.tvCurrentAmount).text = currentAmount
            itemView.findViewById<TextView>(ViewIds.tvTotalAmount).text = "/$totalAmount"

            if (AppFlags.isProUser()) {
                // Equal text means every badge in the group is counted as reached. The total is
                // then coloured primary (pro) or yellow; otherwise it gets the secondary or white
                // colour.
                if (currentAmount == totalAmount) {
                    itemView.findViewById<TextView>(ViewIds.tvTotalAmount).setTextColor(context.getThemeColor(R.attr.primary_text_color))
                } else {
                    itemView.findViewById<TextView>(ViewIds.tvTotalAmount).setTextColor(context.getThemeColor(R.attr.secondary_text_color))
                }
            } else {
                if (currentAmount == totalAmount) {
                    itemView.findViewById<TextView>(ViewIds.tvTotalAmount).setTextColor(context.getColor(R.color.yellow))
                } else {
                    itemView.findViewById<TextView>(ViewIds.tvTotalAmount).setTextColor(context.getColor(R.color.white))
                }
            }


        }
    }

    /**
     * Bound only at position 0 when showDetailHeader is set. The hard cast means that item must be
     * a BadgesDetail.
     */
    inner class DetailHolder(itemView: View, listItem: ArrayList<Any>) : BaseViewHolder<Any>(itemView, listItem) {
        override fun bind(item: Any, position: Int, index: Int) {
            item as BadgesDetail

            if(item.achieved){
                itemView.findViewById<TextView>(ViewIds.tvBadgesProcess).hide()
            }
            else {
                itemView.findViewById<TextView>(ViewIds.tvBadgesProcess).show()
                itemView.findViewById<TextView>(ViewIds.tvBadgesProcess).text = "%d/%d".format(item.currentValue, item.requireValue)
            }

            val progressBar: ProgressBar = itemView.findViewById(ViewIds.progressBadges)
            // Same percentage and green tint rule as ListHolder: 1 of 3 gives 100 / 3 = 33.
            progressBar.progress = (item.currentValue * 100 ) / item.requireValue
            if (progressBar.progress == 100) {
                progressBar.progressDrawable.setColorFilter(getAppColor(R.color.green_1), PorterDuff.Mode.SRC_IN)
            } else {
                progressBar.progressDrawable.clearColorFilter()
            }

            itemView.findViewById<TextView>(ViewIds.tvBadgesLevel).text = item.level
            itemView.findViewById<TextView>(ViewIds.tvBadgesDescription).text = item.description

        }
    }

    /**
     * Defaults to the non-pro list layout. TYPE_ITEM_LIST for non-pro users and any unlisted type
     * both end up with item_badges_list.
     */
    override fun getLayoutId(viewType: Int): Int {
        var layoutId = R.layout.item_badges_list
        when (viewType) {
            BadgeItemType.TYPE_HEAD.ordinal -> {
                layoutId = if (AppFlags.isProUser()) R.layout.cell_text_header_pro else R.layout.cell_text_header
            }
            BadgeItemType.TYPE_ITEM_GRID.ordinal -> {
                layoutId = if (AppFlags.isProUser()) R.layout.item_badges_grid_pro else R.layout.item_badges_grid
            }
            BadgeItemType.TYPE_ITEM_LIST.ordinal -> {
                if (AppFlags.isProUser()) {
                    layoutId = R.layout.item_badges_list_pro
                }
            }
            BadgeItemType.TYPE_ITEM_PROFILE.ordinal -> {
                layoutId = if (AppFlags.isProUser()) R.layout.item_badges_profile_pro else R.layout.item_badges_profile
            }
            BadgeItemType.TYPE_DETAIL_HEADER.ordinal -> {
                layoutId = if (AppFlags.isProUser()) R.layout.item_badges_detail_pro else R.layout.item_badges_detail
            }
        }
        return layoutId
    }

    /**
     * Every row is rebound after the switch. Because getItemViewType reads spanCount, badge rows
     * move between the list and grid kinds. Without a layoutManager only the flag flips.
     */
    fun toggleColumns() {
        singleColumn = !singleColumn
        if (singleColumn) {
            layoutManager?.spanCount = 1
        } else {
            layoutManager?.spanCount = 3
        }

        notifyItemRangeChanged(0, itemCount)
    }

    /**
     * With no current rows the new list is copied in and fully refreshed, even when it is empty.
     * Otherwise a diff gives per-row updates.
     */
    fun updateData(newList: List<Any>) {
        if (items.size == 0) {
            items.addAll(newList)
            notifyDataSetChanged()
        } else {
            // Diff the lists so only changed rows are updated
            val result = DiffUtil.calculateDiff( object : DiffUtil.Callback() {
                override fun getOldListSize(): Int {
                    return items.size
                }

                override fun getNewListSize(): Int {
                    return newList.size
                }

                override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                    val oldItem = items[oldItemPosition]
                    val newItem = newList[newItemPosition]

                    // A header matches only an equal Triple, meaning the same title, count text
                    // and position. A group whose count changes therefore shows up as one header
                    // removed and another inserted. Badges match by badges.id, and a badge never
                    // matches a header.
                    return when (items[oldItemPosition]) {
                        is Triple<*, *, *> -> {
                            oldItem == newItem
                        }
                        else -> {
                            when (newItem) {
                                is Triple<*, *, *> -> {
                                    false
                                }
                                is BadgesDetail -> {
                                    if (oldItem is BadgesDetail) {
                                        oldItem.badges.id == newItem.badges.id
                                    } else false
                                }
                                else -> false
                            }
                        }
                    }
                }

                override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                    // Badges also compare their progress and achieved state; other rows compare
                    // as in areItemsTheSame.
                    val oldItem = items[oldItemPosition]
                    val newItem = newList[newItemPosition]
                    if (oldItem is BadgesDetail && newItem is BadgesDetail) {
                        // Image and name are not compared, so a change to only those fields does
                        // not rebind the row.
                        return oldItem.badges.id == newItem.badges.id &&
                            oldItem.currentValue == newItem.currentValue &&
                            oldItem.requireValue == newItem.requireValue &&
                            oldItem.achieved == newItem.achieved
                    }
                    return areItemsTheSame(oldItemPosition, newItemPosition)
                }
            })

            // The list is replaced before dispatching, so any binding triggered by the updates
            // reads the new items.
            items.clear()
            items.addAll(newList)

            result.dispatchUpdatesTo(this)

        }
    }

    /**
     * The order of checks matters. The detail header wins at position 0, then headers, and then
     * the span count picks the badge row kind: 5 gives profile, 1 gives list, and any other count,
     * such as 3, gives grid.
     */
    override fun getItemViewType(position: Int): Int {
        val spanCount = layoutManager?.spanCount ?: 1

        if (showDetailHeader && position == 0) {
            return BadgeItemType.TYPE_DETAIL_HEADER.ordinal
        }

        if (isHeader(position)) {
            return BadgeItemType.TYPE_HEAD.ordinal
        }

        if (spanCount == 5) {
            return BadgeItemType.TYPE_ITEM_PROFILE.ordinal
        }

        if (spanCount == 1) {
            return BadgeItemType.TYPE_ITEM_LIST.ordinal
        }

        return BadgeItemType.TYPE_ITEM_GRID.ordinal
    }
}
