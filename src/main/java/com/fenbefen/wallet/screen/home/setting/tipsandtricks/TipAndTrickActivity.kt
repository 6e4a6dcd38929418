/*
 * Shows a swipeable pager of tips, each page pairing a drawable with a caption from a string
 * array, with a page indicator and a close button that finishes the screen. The pro flag is
 * checked both for the screen layout and again for each page layout, so pro and regular users see
 * the same content in different views.
 */
package com.fenbefen.wallet.screen.home.setting.tipsandtricks

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.config.AppFlags
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseActivity
import kotlinx.android.synthetic.main.activity_tips_and_tricks.*

class TipAndTrickActivity : BaseActivity() {

    // Entry point for other screens; it passes no extras, because all pager content comes from
    // resources.
    companion object Launcher {

        fun start(context: Context) {
            val intent = Intent(context, TipAndTrickActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun getLayoutId(): Int {
        if (AppFlags.isProUser()) {
            return R.layout.activity_tips_and_tricks_pro
        }

        return R.layout.activity_tips_and_tricks
    }

    override fun initViews() {
        iv_close.setOnClickListener(this::onCloseClicked)

        vp_tip_trick.adapter = TipPagerAdapter(this)
        indicator.setViewPager(vp_tip_trick)
        loadAd(adView)
    }

    override fun isAdsEnabled(): Boolean = false

    private fun onCloseClicked(v: View) {
        finish()
    }

    private inner class TipPagerAdapter(private val activity: Activity) : PagerAdapter() {

        /**
         * Page count and page order both come from this list.
         */
        private val imageIds = listOf(
            R.drawable.tip_and_trick_1,
            R.drawable.tip_and_trick_2,
            R.drawable.tip_and_trick_3,
            R.drawable.tip_and_trick_4,
            R.drawable.tip_and_trick_5,
            R.drawable.tip_and_trick_6,
            R.drawable.tip_and_trick_7,
            R.drawable.tip_and_trick_8
        )

        /**
         * Read through the outer activity's resources; the array needs at least one entry per
         * image, or instantiateItem throws IndexOutOfBoundsException at the later positions.
         */
        private val titles = resources.getStringArray(R.array.tips_and_tricks).toList()

        /**
         * Each page is keyed by its inflated view, which instantiateItem returns as the page
         * object.
         */
        override fun isViewFromObject(view: View, o: Any): Boolean = view === o
        override fun getCount(): Int = imageIds.size

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // Inflated with no parent and attached by hand below, because the pager expects
            // instantiateItem itself to add the page to the container.
            val view = inflater.inflate(
                if (AppFlags.isProUser()) R.layout.layout_tip_and_trick_pro else R.layout.layout_tip_and_trick,
                null
            )

            val ivTip = view.findViewById<ImageView>(R.id.iv_tips)
            val tvTip = view.findViewById<TextView>(R.id.tv_tips)

            tvTip.text = this.titles[position]
            ivTip.setImageResource(this.imageIds[position])

            container.addView(view)
            return view
        }

        /**
         * Removes the view that instantiateItem added, using that returned view as the key.
         */
        override fun destroyItem(container: View, position: Int, `object`: Any) {
            (container as ViewPager).removeView(`object` as View)
        }
    }
}
