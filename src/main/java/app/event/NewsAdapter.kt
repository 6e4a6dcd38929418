/*
 * Renders a list of News items as two kinds of row: items whose isBanner equals 1 become banner
 * rows, and all others become regular news rows. getItemViewType picks the kind, getLayoutId picks
 * a layout for that kind and for pro or non-pro users, and createViewHolder sizes the image on
 * regular rows before building a holder. Both holders load t.image with Glide into the view with
 * id newsImage and pass a row tap to the callback given at construction. updateData replaces the
 * contents, and diffs by id when the list already holds items.
 */
package app.event

import adapter.BaseListAdapter
import adapter.BaseViewHolder
import android.content.res.Resources
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import app.config.AppFlags
import app.extensions.DailyGlideProvider
import app.extensions.applyPlaceholder
import app.setup.ViewIds
import com.bumptech.glide.Glide
import com.fenbefen.wallet.android.R
import com.bumptech.glide.request.RequestOptions
import wallet.model.News

class NewsAdapter(
        private val itemClickListener: (News) -> Unit
) : BaseListAdapter<News>() {

    /**
     * View type codes returned by getItemViewType: 0 for regular rows and 1 for banners.
     */
    private var newsViewType = 0
    private val bannerViewType = 1
    /**
     * Width of the whole device screen in pixels, taken from system resources rather than from the
     * RecyclerView.
     */
    private fun screenWidth(): Int {
        return Resources.getSystem().displayMetrics.widthPixels
    }

    override fun createViewHolder(view: View, viewType: Int): BaseViewHolder<News> {
        return if (viewType == newsViewType) {
            // Pro users get an image one fifth of the screen width, and others get one third. On a
            // 1080 px screen that is 216 px or 360 px wide, and 216 px tall in both cases.
            if(AppFlags.isProUser()) view.findViewById<ImageView>(ViewIds.newsImage).layoutParams.width= screenWidth() / 5 else view.findViewById<ImageView>(ViewIds.newsImage).layoutParams.width= screenWidth() / 3
            view.findViewById<ImageView>(ViewIds.newsImage).layoutParams.height = (screenWidth() / 5)
            FeaturedHolder(view, itemsInternal)
        } else BannerHolder(view, itemsInternal)
    }

    /**
     * Picks one of four layouts: regular or banner, each with a pro variant chosen by
     * AppFlags.isProUser at call time.
     */
    override fun getLayoutId(viewType: Int) =
            if (viewType == newsViewType) {
                if (AppFlags.isProUser()) R.layout.item_news_pro else R.layout.item_news
              }
            else {
                if (AppFlags.isProUser()) R.layout.item_news_banner_pro else R.layout.item_news_banner
               }


    inner class FeaturedHolder(itemView: View, listItem: ArrayList<News>) :
            BaseViewHolder<News>(itemView, listItem) {
        /**
         * The click listener is set again on every bind, so a recycled row reports the item it now
         * shows.
         */
        override fun bind(t: News, i1: Int, i2: Int) {
            Glide.with(itemView.context).applyDefaultRequestOptions(RequestOptions().placeholder(R.drawable.ic_news).error(R.drawable.ic_news)).load(R.drawable.ic_news).load(t.image).into(itemView.findViewById<ImageView>(ViewIds.newsImage))
            itemView.findViewById<TextView>(ViewIds.newsTitle).text = t.title
            itemView.findViewById<TextView>(ViewIds.newsDate).text = t.postDate
            itemView.findViewById<TextView>(ViewIds.newsSource).text = t.resource
            itemView.setOnClickListener { itemClickListener(t) }
        }
    }

    inner class BannerHolder(itemView: View, listItem: ArrayList<News>) :
            BaseViewHolder<News>(itemView, listItem) {

        override fun bind(t: News, i1: Int, i2: Int) {
            // Banner rows use the shared daily request with the banner placeholder instead of a
            // RequestOptions built on each call.
            DailyGlideProvider.createDailyGlideRequest(itemView.context)
                .applyPlaceholder(R.drawable.ic_news_banner)
                .load(t.image)
                .into(itemView.findViewById<ImageView>(ViewIds.newsImage))
            itemView.setOnClickListener { itemClickListener(t) }
        }
    }

    fun updateData(newList: List<News>) {
        // When the list is empty, the first batch is added in full and the whole list is refreshed
        // without a diff.
        if (listItems.size == 0) {
            listItems.addAll(newList)
            notifyDataSetChanged()
        } else {
            // diff against the current items so only changed rows are redrawn
            DiffUtil.calculateDiff(object : DiffUtil.Callback() {
                override fun getOldListSize() = listItems.size
                override fun getNewListSize() = newList.size

                // Rows match by id, and contents count as equal whenever the ids match.
                override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                    return listItems[oldItemPosition].id == newList[newItemPosition].id
                }

                override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                    return areItemsTheSame(oldItemPosition, newItemPosition)
                }
            }).let {
                // The diff is computed while listItems still holds the old rows, which the
                // callback reads. The list is swapped before dispatch, so the adapter already
                // holds the new data when the updates are applied.
                listItems.clear()
                listItems.addAll(newList)
                it.dispatchUpdatesTo(this@NewsAdapter)
            }
        }
    }

    /**
     * Only an isBanner value of exactly 1 marks a banner; any other value gives a regular row.
     */
    override fun getItemViewType(position: Int) =
        if (listItems[position].isBanner == 1) bannerViewType else newsViewType
}
