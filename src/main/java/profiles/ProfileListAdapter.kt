/*
 * Shows the user's profiles as rows in a RecyclerView, where a row can open an action panel and
 * list that profile's wallets. selectedPosition records which row is open, or -1 for none. Data
 * arrives through submitProfiles, which swaps in the new list, applies the change set to this
 * adapter and, on the first call only, opens the active profile's row. ProfileViewHolder.bind
 * styles each row from its position, the active profile and the pro flag, and routes taps to
 * ProfileClickListener. bindWalletSection then builds the wallet dropdown and the PIN-guarded
 * remove-wallet dialog.
 */
package profiles

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import app.approve.AlertDialogFragment
import app.approve.DialogType
import app.approve.PinDialog
import app.config.AppFlags
import app.extensions.getDimenPx
import app.extensions.getThemeColor
import app.extensions.toggleExpand
import app.realm.AdapterChangesApplier
import app.realm.RealmChanges
import wallet.model.SeedInfo
import profile.ProfileManager
import app.settings.AppUtils
import app.setup.ViewIds

import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.DropDown
import com.fenbefen.wallet.model.Profile
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.screen.home.setting.walletsecurity.ViewWalletActivity
import com.fenbefen.wallet.screen.seedword.AddRemoveWalletActivity
import com.fenbefen.wallet.view.customviews.GradientTextView

class ProfileListAdapter(
    private val clickListener: ProfileClickListener,
    private val activity: FragmentActivity
) : RecyclerView.Adapter<ProfileListAdapter.ProfileViewHolder>() {

    /**
     * Only submitProfiles replaces this list, because the setter is private.
     */
    var profiles: List<Profile> = emptyList()
        private set

    /**
     * Index of the open row, or -1 when no row is open. bind reads it to set panel visibility and
     * arrow rotation. Setting it from outside does not refresh any row.
     */
    var selectedPosition: Int = -1
    /**
     * Cleared by the first submitProfiles, so later updates leave the user's choice of open row
     * alone.
     */
    private var pendingInitialSelection = true

    /**
     * Clears the open row only if it is the given position. No notification is sent, so the row
     * keeps its look until it is next bound.
     */
    fun deselectPosition(position: Int) {
        if (position == selectedPosition) {
            selectedPosition = -1
        }
    }

    override fun onBindViewHolder(holder: ProfileViewHolder, position: Int) {
        holder.bind(position, profiles, clickListener, activity)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProfileViewHolder {
        // The layout is chosen once per holder. A recycled holder keeps the layout it was inflated
        // with.
        val layout = if (AppFlags.isProUser()) R.layout.item_profile_pro else R.layout.item_profile
        val view = LayoutInflater.from(parent.context)
            .inflate(layout, parent, false)
        return ProfileViewHolder(view)
    }

    override fun getItemCount() = profiles.size

    fun submitProfiles(changes: RealmChanges<Profile>) {
        // The list is assigned before the change set is applied, so getItemCount already reports
        // the new size when the adapter is updated.
        profiles = changes.realmResults
        AdapterChangesApplier(changes).applyChanges(this)
        // On the first update, expand the currently active profile
        if (pendingInitialSelection) {
            pendingInitialSelection = false
            // indexOf gives -1 if the active profile is not in the list, which leaves every row
            // closed.
            val activeProfileIndex = profiles.indexOf(ProfileManager.getActiveProfile())
            selectedPosition = activeProfileIndex
        }
    }

    inner class ProfileViewHolder(val containerView: View) : RecyclerView.ViewHolder(containerView) {

        fun bind(position: Int, profiles: List<Profile>, clickListener: ProfileClickListener, activity: FragmentActivity) {
            val profile = profiles[position]
            val context = containerView.context

            // Colors repeat across rows. With 5 colors, position 7 uses the color at index 7 % 5 =
            // 2.
            val pieChartColors = context.resources.getIntArray(R.array.piechart_colors).toList()
            // The match is by id, so a different object for the same profile still counts as
            // active.
            val isSelectedProfile = profile.id == ProfileManager.getActiveProfile().id

            containerView.findViewById<TextView>(ViewIds.tvProfileName).text = profile.name
            containerView.findViewById<ImageView>(ViewIds.imvProfileColor).setBackgroundResource(
                if (isSelectedProfile) R.drawable.bg_circle_active else R.drawable.bg_circle_inactive
            )
            // Under PorterDuff, SRC paints the whole image in the color, while SRC_IN keeps only
            // the image's own opaque pixels.
            containerView.findViewById<ImageView>(ViewIds.imvProfileColor).setColorFilter(
                pieChartColors[position % pieChartColors.size],
                if (isSelectedProfile) PorterDuff.Mode.SRC else PorterDuff.Mode.SRC_IN
            )

            val drawable = GradientDrawable()
            val cornerPx = getDimenPx(R.dimen._4sdp).toFloat()
            // Only the first row rounds its top corners and only the last row rounds its bottom. A
            // single-row list rounds both.
            val topCorner = if (position == 0) cornerPx else 0f
            val bottomCorner = if (position == profiles.size - 1) cornerPx else 0f
            val drawableColor = if (AppFlags.isProUser()) {
                context.getThemeColor(if (isSelectedProfile) R.attr.dropdown_selected_color else R.attr.color_background)
            } else {
                context.getThemeColor(if (isSelectedProfile) R.attr.dropdown_selected_color else R.attr.dropdown_color)
            }
            if (!AppFlags.isProUser()) {
                // GradientDrawable takes eight radii as x/y pairs in this order: top-left,
                // top-right, bottom-right, bottom-left. So the first four values are the top
                // corners and the last four are the bottom.
                drawable.cornerRadii = floatArrayOf(
                    topCorner, topCorner, topCorner, topCorner,
                    bottomCorner, bottomCorner, bottomCorner, bottomCorner
                )
            }
            // The fill comes from an SRC_IN color filter. The drawable's shape, including any
            // rounded corners, masks the color.
            drawable.colorFilter = PorterDuffColorFilter(drawableColor, PorterDuff.Mode.SRC_IN)

            containerView.findViewById<RelativeLayout>(ViewIds.rlProfileItem).background = drawable
            // Panel and arrow both follow selectedPosition, so a rebound or recycled row shows the
            // right state.
            containerView.findViewById<LinearLayout>(ViewIds.llActionProfile).visibility =
                if (selectedPosition == position) View.VISIBLE else View.GONE
            containerView.findViewById<AppCompatImageView>(ViewIds.imvExpand).apply {
                rotation = if (selectedPosition == position) 270f else 0f
                // Toggles this row's panel directly. It then asks the previously open row to
                // rebind, and records the new open row.
                setOnClickListener {
                    val container = containerView.findViewById<View>(ViewIds.llActionProfile)
                    container.toggleExpand()
                    // Collapse the previously expanded row
                    if (position != selectedPosition && selectedPosition >= 0) {
                        // The rebind runs in a later layout pass, after selectedPosition has
                        // changed below, so the old row binds as closed.
                        notifyItemChanged(selectedPosition)
                    }
                    // Example: row 0 is open and row 2 is tapped. Row 0 is notified and the value
                    // goes 0 → 2. Tapping row 2 again sets it back to -1.
                    selectedPosition = if (selectedPosition == position) -1 else position
                    containerView.findViewById<AppCompatImageView>(ViewIds.imvExpand).rotation =
                        if (selectedPosition != -1) 270f else 0f
                }
            }

            containerView.findViewById<AppCompatImageView>(ViewIds.imvProfileAction).setOnClickListener {
                clickListener.onProfileClick(profile, position)
            }
            containerView.findViewById<AppCompatImageView>(ViewIds.imvProfileMore).setOnClickListener {
                clickListener.onProfileMore(profile, position)
            }
            // A tap anywhere else on the row opens editing.
            itemView.setOnClickListener {
                clickListener.onProfileEdit(profile)
            }

            // The divider is hidden under the last row only.
            containerView.findViewById<View>(ViewIds.divider).visibility =
                if (position == profiles.size - 1) View.GONE else View.VISIBLE
            bindWalletSection(profile, clickListener, activity)
        }

        private fun bindWalletSection(profile: Profile, clickListener: ProfileClickListener, activity: FragmentActivity) {
            val context = containerView.context

            containerView.findViewById<TextView>(ViewIds.tvProfileInfo).setOnClickListener {
                clickListener.onProfileInfoRequested(profile)
            }
            // Only non-pro rows get the bottom-line background on the info entry.
            if (!AppFlags.isProUser()) {
                containerView.findViewById<TextView>(ViewIds.tvProfileInfo)
                    .setBackgroundResource(R.drawable.bg_item_bottom_line)
            }

            // Watch-only wallets are excluded. With none left, both the wallet entry and the
            // remove entry are hidden.
            val walletInfoList = profile.findAllWallets().filterNot { it.isWatchOnly() }
            containerView.findViewById<View>(ViewIds.tvAssetWallet).visibility =
                if (walletInfoList.isNotEmpty()) View.VISIBLE else View.GONE
            containerView.findViewById<View>(ViewIds.tvRemoveWallet).visibility =
                if (walletInfoList.isNotEmpty()) View.VISIBLE else View.GONE

            // onProfileRemoved is reached only after the user picks the remove button and then
            // PinDialog reports success. Cancel or a failed PIN does nothing.
            containerView.findViewById<TextView>(ViewIds.tvRemoveWallet).setOnClickListener {
                AlertDialogFragment.Builder(activity.supportFragmentManager)
                    .setType(DialogType.WARNING)
                    .setTitle(activity.getString(R.string.title_remove_wallet))
                    .setMessage(activity.getString(R.string.msg_warning_remove_wallet))
                    .addButton(activity.getString(R.string.btn_remove)) {
                        PinDialog.show(activity) { isSuccess ->
                            if (isSuccess) {
                                clickListener.onProfileRemoved(profile)
                            }
                        }
                    }
                    .addNegativeButton(activity.getString(R.string.btn_cancel))
                    .setCancelable(true)
                    .build()
            }

            // The add/remove entry is only offered for the active profile when its check passes
            val showAddMoreLabel =
                profile.id == ProfileManager.getActiveProfile().id && !with(AppUtils) { SeedInfo.findFirst().isBlankText() }

            // A network code with a known token shows as "code - name"; an unknown code shows as
            // the bare code.
            val tokenItems = walletInfoList.map { it.network }.map { network ->
                val tokenName = Token.findByCode(network)?.name
                if (tokenName != null) "$network - $tokenName" else network
            }

            val addMoreLabel = context.getString(R.string.add_remove_multiple_wallet)
            // Wallet entries come first, in walletInfoList order, so dropdown index i matches
            // wallet i. The optional add/remove entry sits at index walletInfoList.size.
            val items = mutableListOf<String>().apply {
                addAll(tokenItems)
                if (showAddMoreLabel) {
                    add(addMoreLabel)
                }
            }

            val dropDown = DropDown.Builder<String>(activity, items)
                .setAnchor(containerView.findViewById<View>(ViewIds.tvAssetWallet))
                .setItemBinder { item, view ->
                    val tv = view.findViewById<GradientTextView>(ViewIds.tvDropdownItem)
                    // The add/remove entry is recognised by its text, and only it gets the
                    // gradient.
                    if (item == addMoreLabel) {
                        tv.setGradientColors(
                            context.getThemeColor(R.attr.color_increase),
                            context.getThemeColor(R.attr.color_increase_light)
                        )
                    } else {
                        tv.setTextColor(
                            context.getThemeColor(R.attr.secondary_text_color)
                        )
                    }
                }
                .setOnItemClickListener { parent, view, pos, id ->
                    val selectedWalletInfo = walletInfoList.getOrNull(pos)
                    // An index past the wallet list is the add/remove entry. Example: with two
                    // wallets, pos 2 opens AddRemoveWalletActivity.
                    if (selectedWalletInfo == null) {
                        AddRemoveWalletActivity.start(activity)
                    } else {
                        ViewWalletActivity.start(activity, selectedWalletInfo)
                    }
                }
                .build()
            // A new dropdown is built on every bind, and the click below shows the one from the
            // latest bind.
            dropDown.setDropDownGravity(Gravity.END)
            containerView.findViewById<TextView>(ViewIds.tvAssetWallet).setOnClickListener {
                dropDown.show()
            }
        }
    }

    /**
     * The position passed to the callbacks is the one captured at bind time.
     */
    interface ProfileClickListener {
        fun onProfileClick(profile: Profile, position: Int)
        fun onProfileRemoved(profile: Profile)
        fun onProfileInfoRequested(profile: Profile)
        fun onProfileEdit(profile: Profile)
        fun onProfileMore(profile: Profile, position: Int)
    }
}
