/*
 * Shows a full-screen dialog for one badge and a list of related badges; tapping a list entry
 * makes that entry the shown badge. The shown badge and the source list live only in the fragment
 * arguments, and the badge and badges properties read and write them there. initViews wires the
 * close and share buttons and builds the adapter. Then updateView redraws the icon, name, share
 * button and list from the current badge, so it needs adapter to be assigned first. The share
 * button asks for a short link and opens a share chooser when the link arrives.
 */
package app.swap.badges

import android.content.Intent
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import app.settings.DynamicLinkHelper
import app.extensions.loadImageInto
import app.extensions.showError
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseCoroutineFragment
import wallet.model.UserInfo
import badges.BadgesDetail
import adapter.ItemClickListener
import app.setup.ViewIds
import app.config.AppFlags

/**
 * Shows one badge and the badges from the given list that share its groupName. Entries that are
 * not BadgesDetail are skipped unless the current groupName is null. Both are kept in the
 * arguments, so the system can re-create the dialog through the empty constructor.
 */
class BadgeDetailFragment() : BaseCoroutineFragment(),
    View.OnClickListener {
    /**
     * badges is typed as java.util.ArrayList so the bundle can store it as a Serializable value.
     */
    constructor(badge: BadgesDetail, badges: java.util.ArrayList<Any>) : this() {
        arguments = Bundle().apply { putSerializable("badge", badge); putSerializable("badges", badges) }
    }
    /**
     * Each read casts back from the bundle, and the setter writes into the same arguments, so a
     * badge picked in the list is what a re-created dialog shows; requireArguments throws if the
     * fragment has no arguments.
     */
    private var badge: BadgesDetail
        get() = requireArguments().getSerializable("badge") as BadgesDetail
        set(value) = requireArguments().putSerializable("badge", value)
    /**
     * The unchecked cast is suppressed because the element type cannot be checked at runtime;
     * entries of any type come back and are filtered later in updateView.
     */
    @Suppress("UNCHECKED_CAST")
    private val badges get() = requireArguments().getSerializable("badges") as java.util.ArrayList<Any>

    /**
     * The safe calls skip resizing when there is no dialog or window yet.
     */
    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /**
     * Both layouts must contain every view id looked up in initViews and updateView, or the calls
     * made on those views throw.
     */
    override fun getLayoutId(): Int
        = if (AppFlags.isProUser()) {
            R.layout.activity_badge_detail_pro
        } else R.layout.activity_badge_detail

    override fun initViews() {
        requireView().findViewById<AppCompatImageView>(ViewIds.imv_close_badge_detail).setOnClickListener(this)
        requireView().findViewById<AppCompatImageView>(ViewIds.imv_badge_share).setOnClickListener(this)
        val itemClickListener: ItemClickListener<Any> = object : ItemClickListener<Any> {
            override fun onItemClick(
                item: Any,
                position: Int
            ) {
                // Taps on entries that are not BadgesDetail are ignored; a selected badge is saved
                // into the arguments and the whole view is redrawn from it.
                if (item is BadgesDetail) {
                    badge = item
                    updateView()
                }
            }
        }
        // The adapter starts with null data and gets its first contents from the updateView call
        // below, which reads this lateinit field and so must run after it is assigned.
        adapter = BadgesAdapter(null, true, itemClickListener)
        requireView().findViewById<RecyclerView>(ViewIds.rcv_badges).setAdapter(adapter)
        updateView()
    }

    lateinit var adapter: BadgesAdapter;
    /**
     * Rebuilds the whole screen from the current badge, both on first setup and after each list
     * tap.
     */
    fun updateView() {
        requireView().findViewById<View>(ViewIds.imv_badge_share)
            .setVisibility(if (badge.achieved) View.VISIBLE else View.GONE)
        val image = requireView().findViewById<ImageView>(ViewIds.imv_badge_icon)
        image.loadImageInto(badge.image)
        // Badges that are not yet achieved are drawn in gray, and their share button is hidden.
        applyGrayscale(image, !badge.achieved)
        requireView().findViewById<TextView>(ViewIds.tv_badge_name).setText(badge.badges.name)
        val temp: MutableList<Any> = java.util.ArrayList()
        // The shown badge always sits at position 0 and matching entries follow in list order; for
        // example, with groupName "A" and a list [x(A), y(B)], the result is [badge, x].
        temp.add(badge)
        for (item in badges) {
            if ((item as? BadgesDetail)?.groupName == badge.groupName) {
                temp.add(item)
            }
        }

        adapter.updateData(temp)
        // Brings the shown badge at position 0 back into view after a tap further down the list.
        requireView().findViewById<RecyclerView>(ViewIds.rcv_badges).scrollToPosition(0)
    }

    private fun applyGrayscale(badge: ImageView, isGrayScale: Boolean) {
        val matrix = ColorMatrix()
        // Saturation 0 turns the image gray and 1 leaves its colors unchanged; a new filter is set
        // on each call, so an achieved badge loses any earlier gray.
        matrix.setSaturation(if (isGrayScale) 0f else 1f)
        badge.colorFilter = ColorMatrixColorFilter(matrix)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.imv_badge_share -> {
                // The !! throws if there is no current user; the short link is built from the user
                // id prefixed with "#".
                val userInfo: UserInfo = UserInfo.current!!
                subscribeResult(DynamicLinkHelper.createShortLinkSingle("#" + userInfo.userId)) { result: Result<String?> ->
                    if (result.isFailure) {
                        result.exceptionOrNull()?.let { showError(it, childFragmentManager) }
                    }
                    if (result.isSuccess) {
                        // getOrThrow cannot throw here because isSuccess was checked first; the
                        // link goes into the share text together with the badge name.
                        val shortLink = result.getOrThrow()
                        val intent = Intent(Intent.ACTION_SEND)
                        intent.type = "text/plain"
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Sample Wallet Badge")
                        intent.putExtra(
                            Intent.EXTRA_TEXT,
                            getString(
                                R.string.badge_share,
                                badge.badges.name, shortLink
                            )
                        )
                        startActivity(Intent.createChooser(intent, "Share Badge!"))
                    }
                }
            }
            // Closing dismisses the dialog; the arguments still hold the last badge that was
            // selected.
            R.id.imv_close_badge_detail -> dismiss()
        }
    }
}
