/*
 * Each row's SettingItemType ordinal is its view type, so profile rows get their own layout and
 * holder while every other row shares RowHolder, and a recycled holder is only rebound to rows of
 * the type it was made for. RowHolder refills title, switch and click on every bind; ProfileHolder
 * wires its nested profile list once, when it is created, and feeds it from a live Realm query
 * that it closes when the hosting activity is destroyed.
 */
package settings

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import adapter.BaseListAdapter
import adapter.BaseViewHolder
import adapter.ItemClickListener
import app.config.AppFlags
import app.realm.RealmChanges
import app.settings.AppPreferences
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.model.Profile
import com.fenbefen.wallet.screen.home.setting.profile.ProfileDetailActivity
import com.fenbefen.wallet.screen.home.setting.security.SecurityManagementFragment
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.Realm
import io.realm.RealmResults
import livedata.AppEventHub
import profile.ProfileManager
import profiles.ProfileListAdapter
import wallet.model.UserInfo

/**
 * The rows of the settings list and of the security dialog, by SettingEntity.getType: a switch
 * row shows the setting's state (dark theme, biometric unlock, 2FA), the login row the signed-in
 * e-mail, the security row opens SecurityManagementFragment over the screen and the profile row holds the profile
 * list (select, edit, remove wallets) with its add button. Other rows go to the click listener.
 */
class SettingAdapter(listener: ItemClickListener<SettingEntity>) : BaseListAdapter<SettingEntity>(listener) {

    /**
     * The enum ordinal is the view type, so reordering SettingItemType changes these numbers but
     * keeps types apart.
     */
    override fun getItemViewType(position: Int): Int = items[position].getType().ordinal

    override fun getLayoutId(viewType: Int): Int =
        if (viewType == SettingItemType.PROFILE.ordinal) R.layout.item_setting_profile else R.layout.item_setting

    /**
     * Both holders get the adapter's own item list, not a copy.
     */
    override fun createViewHolder(itemView: View, viewType: Int): BaseViewHolder<SettingEntity> =
        if (viewType == SettingItemType.PROFILE.ordinal) ProfileHolder(itemView, items) else RowHolder(itemView, items)

    private class RowHolder(itemView: View, list: ArrayList<SettingEntity>) : BaseViewHolder<SettingEntity>(itemView, list) {
        override fun bind(item: SettingEntity, position: Int, viewType: Int) {
            itemView.findViewById<ImageView>(R.id.settingIcon).setImageResource(item.iconRes)
            val type = item.getType()
            // The login row shows the signed-in user's e-mail, or the login label when no user is
            // set; every other row shows its own title.
            itemView.findViewById<TextView>(R.id.settingTitle).text =
                if (type == SettingItemType.LOGIN) UserInfo.current?.email ?: itemView.context.getString(R.string.txt_login)
                else item.title
            val switch = itemView.findViewById<SwitchCompat>(R.id.settingSwitch)
            switch.visibility = if (type == SettingItemType.SWITCH) View.VISIBLE else View.GONE
            // The state is chosen by icon, not by type; a row of any other icon, or a non-switch
            // row, gets false and the switch stays hidden.
            switch.isChecked = when (item.iconRes) {
                R.drawable.ic_dark_mode, R.drawable.ic_dark_mode_pro -> AppFlags.isDarkThemeSelected()
                // For example, a row with ic_fingerprint_pro shows the stored "biometric_state"
                // flag.
                R.drawable.ic_fingerprint, R.drawable.ic_fingerprint_pro -> AppPreferences.getBoolean2("biometric_state")
                R.drawable.ic_twofa, R.drawable.ic_twofa_pro -> UserInfo.current?.isTwoFaEnabled() == true
                else -> false
            }
            // Only security rows get this listener. Since a holder is only rebound to rows of its
            // own view type, the listener is never left on another kind of row. The fragment is
            // added over the whole content view and put on the back stack, so Back removes it.
            if (type == SettingItemType.SECURITY) itemView.setOnClickListener {
                (it.context as FragmentActivity).supportFragmentManager.beginTransaction()
                    .add(android.R.id.content, SecurityManagementFragment(), "security").addToBackStack(null).commit()
            }
        }
    }

    /**
     * Unlike RowHolder, this holder sets up its state in init, so it is done once per holder, not
     * on every bind.
     */
    private class ProfileHolder(itemView: View, list: ArrayList<SettingEntity>) :
        BaseViewHolder<SettingEntity>(itemView, list), ProfileListAdapter.ProfileClickListener {
        private val activity = itemView.context as FragmentActivity
        private val profileAdapter = ProfileListAdapter(this, activity)
        /**
         * Each holder opens its own Realm instance; the async query starts empty and fills through
         * the change listener below.
         */
        private val realm: Realm = Realm.getDefaultInstance()
        private val profiles: RealmResults<Profile> = realm.where(Profile::class.java).findAllAsync()

        init {
            itemView.findViewById<RecyclerView>(R.id.profileList).apply {
                layoutManager = LinearLayoutManager(context)
                adapter = profileAdapter
            }
            // Every change of the Profile query, including the first load, hands the results with
            // their change set to the nested adapter.
            profiles.addChangeListener(OrderedRealmCollectionChangeListener { results, changes ->
                profileAdapter.submitProfiles(RealmChanges(results, changes))
            })
            itemView.findViewById<View>(R.id.addProfile).setOnClickListener {
                // A null profile starts a new one; the current row count is passed as its
                // position, one past the last row.
                ProfileDetailActivity.start(activity, null, profileAdapter.itemCount)
            }
            // The listener is detached before the Realm is closed, so the Realm's life follows the
            // activity rather than this holder.
            activity.lifecycle.addObserver(object : DefaultLifecycleObserver {
                override fun onDestroy(owner: LifecycleOwner) {
                    profiles.removeAllChangeListeners()
                    realm.close()
                }
            })
        }

        override fun bind(item: SettingEntity, position: Int, viewType: Int) {
            itemView.findViewById<TextView>(R.id.settingTitle).text = item.title
            // The row as a whole takes no clicks; its profile list and add button handle them.
            itemView.setOnClickListener(null)
        }

        /** Makes the profile the active one: the wallet tab and every list then show its data. */
        override fun onProfileClick(profile: Profile, position: Int) {
            ProfileManager.selectProfile(profile.id)
            AppEventHub.profileChanges().value = true
            // The whole list is redrawn, since the previously active row must change as well as
            // the tapped one.
            profileAdapter.notifyDataSetChanged()
        }

        override fun onProfileRemoved(profile: Profile) {
            // Removing the wallets does not go through the query's change listener here, so the
            // list is redrawn by hand.
            profile.removeWallets()
            profileAdapter.notifyDataSetChanged()
        }

        /**
         * The position is looked up in the adapter's profiles rather than passed in; edit requests
         * reuse this path.
         */
        override fun onProfileInfoRequested(profile: Profile) =
            ProfileDetailActivity.start(activity, profile, profileAdapter.profiles.indexOf(profile))

        override fun onProfileEdit(profile: Profile) = onProfileInfoRequested(profile)

        /**
         * Unlike the info request, this uses the position the list reported.
         */
        override fun onProfileMore(profile: Profile, position: Int) = ProfileDetailActivity.start(activity, profile, position)
    }
}
