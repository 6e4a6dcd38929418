/*
 * Builds the wallet settings screen as a one-column list whose entries lead to other screens, a
 * language picker, a theme toggle, a wallet-connect QR scan and a backup/restore flow.
 * refreshMenuItems rebuilds the whole list from current login, PIN and backup-folder state, and
 * onSettingClick routes each tap by the item's icon resource. Results from the QR scan and the
 * folder picker come back through onActivityResult, which they tell apart by request code. Backup
 * and restore run through safeLaunch with a loading indicator and end by refreshing the list. The
 * fragment also listens on EventBus for NotifyCount events to update the notification badge,
 * between onContextReady and onDestroyView.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.Gravity
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.net.toUri
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import wallet.model.UserInfo
import adapter.ItemClickListener
import app.config.AppFlags
import app.config.DeviceSecurity
import app.midas.api.subscribeIoMainResult
import app.approve.AlertDialogFragment
import app.approve.DialogType
import app.approve.PinConfirmDialog
import app.wallet.tokens.WalletFragment.NotifyCount
import language.AppLanguage
import app.extensions.logError
import settings.SettingAdapter
import settings.SettingEntity
import settings.SettingItemType
import app.setup.ViewIds
import app.settings.AppPreferences
import app.settings.AppUtils
import app.settings.BackupHelper
import app.settings.LocaleContextWrapper
import app.settings.PinStorage
import app.settings.registerEventBus
import app.settings.unregisterEventBus

import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseActivity
import com.fenbefen.wallet.base.BaseFragment
import com.fenbefen.wallet.base.DropDown
import com.fenbefen.wallet.screen.home.HomeActivity
import com.fenbefen.wallet.screen.home.setting.profile.ProfileActivity
import com.fenbefen.wallet.screen.home.setting.proversion.ArbitrageActivity
import com.fenbefen.wallet.screen.home.setting.tipsandtricks.TipAndTrickActivity
import com.fenbefen.wallet.screen.home.setting.walletconnect.WalletConnectActivity
import com.fenbefen.wallet.screen.login.LoginActivity
import com.fenbefen.wallet.screen.notify.NotifyActivity
import com.fenbefen.wallet.screen.pin.InputPinActivity
import com.fenbefen.wallet.screen.qrcode.ScanQrCodeActivity
import com.fenbefen.wallet.screen.webview.WebViewActivity

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class SettingFragment : BaseFragment() {

    companion object {
        /**
         * Takes no arguments, so the fragment carries no bundle state and builds everything from
         * global stores when its view is ready.
         */
        fun newInstance() = SettingFragment()
    }

    /**
     * Request codes separate the two result sources in onActivityResult; any result whose code is
     * not scanRequestCode goes down the folder branch.
     */
    private val scanRequestCode = 111
    private val folderRequestCode = 100
    private var itemAdapter: SettingAdapter? = null
    /**
     * Built lazily because it needs requireContext(), which is not available when the fragment is
     * constructed; the first tap on a language item creates it.
     */
    private val languageDropDown: DropDown<AppLanguage> by lazy {
        val languages = AppLanguage.values().toList()
        val dropDown = DropDown.Builder(requireContext(), languages)
            .setOnItemClickListener { _, _, position, _ ->
                val language: AppLanguage = languages[position]
                // Picking the language already saved gives a null tag, so nothing is saved and the
                // activity is not restarted; a different language is saved and HomeActivity is
                // started again so the new locale is applied.
                val tag = if (language.name.equals(LocaleContextWrapper.getSavedLanguage(), true))
                    null else language.name
                tag?.let {
                    LocaleContextWrapper.saveLanguage(it)
                    HomeActivity.start(requireContext())
                }
            }
            .build()

        // Preselects the saved language by matching enum names against the uppercased saved value;
        // indexOf returns -1 when nothing matches, and then no row is selected.
        languages.map { it.name }.indexOf(LocaleContextWrapper.getSavedLanguage().toUpperCase())
            .let { if (it >= 0) dropDown.setSelectedRow(it) }

        return@lazy dropDown
    }

    override fun onResume() {
        super.onResume()
        refreshMenuItems()
    }

    override fun getLayoutId(): Int {
        // The layout is picked once when the view is created, so a change in pro status takes
        // effect only when the view is recreated.
        return if(AppFlags.isProUser()) R.layout.fragment_setting_pro else R.layout.fragment_setting
    }

    override fun onContextReady(context: Context) {
        (view?.findViewById<View>(ViewIds.versionText) as TextView).text =
            resources.getString(R.string.txt_version_copyright, "2.0.8.1")
        // setupRecyclerView must run before refreshMenuItems, because refreshMenuItems writes into
        // itemAdapter with a non-null assertion.
        setupRecyclerView()
        refreshMenuItems()
        registerEventBus()
    }

    private fun setupRecyclerView() {
        (view?.findViewById<View>(ViewIds.settingList) as RecyclerView).layoutManager =
            GridLayoutManager(context, 1)

        // LOGIN items go to the profile or the login screen depending on whether a user is stored;
        // every other item is handed to onSettingClick with its row view, which the language
        // drop-down uses as its anchor.
        itemAdapter = SettingAdapter(object : ItemClickListener<SettingEntity> {
            override fun onItemClick(item: SettingEntity, position: Int) {
                when (item.getType()) {
                    SettingItemType.LOGIN -> {
                        if (UserInfo.current != null)
                            ProfileActivity.start(requireActivity())
                        else LoginActivity.start(requireActivity())
                    }
                    else -> {
                        // findViewHolderForAdapterPosition returns null when the row is not laid
                        // out, and then the anchor passed on is null.
                        val holder = (view?.findViewById<View>(ViewIds.settingList) as RecyclerView)
                            .findViewHolderForAdapterPosition(position)
                        onSettingClick(item, holder?.itemView)
                    }
                }
            }
        })
        (view?.findViewById<View>(ViewIds.settingList) as RecyclerView).adapter = itemAdapter
    }

    private fun onSettingClick(item: SettingEntity, view: View?) {
        val container = this@SettingFragment
        // Items are told apart by icon resource, so both the plain and the pro icon id must be
        // listed for each action, to match whatever getProIconRes produced.
        when (item.iconRes) {
            R.drawable.ic_language, R.drawable.ic_language_pro -> {
                container.languageDropDown.setAnchor(view)
                container.languageDropDown.setDropDownGravity(Gravity.END)
                container.languageDropDown.show()
            }
            R.drawable.ic_tips, R.drawable.ic_tips_pro -> {
                TipAndTrickActivity.start(container.requireActivity())
            }
            R.drawable.ic_about, R.drawable.ic_about_pro -> {
                WebViewActivity.launch(container.requireContext(), "https://wallet.example/")
            }
            R.drawable.ic_feedback, R.drawable.ic_feedback_pro -> {
                val url = "https://support.wallet.example/hc/en-us/requests/new"
                WebViewActivity.launch(container.requireActivity(), url)
            }
            R.drawable.ic_rate_us, R.drawable.ic_rate_us_pro -> {
                AppUtils.openPlayStore()
            }
            R.drawable.ic_restore, R.drawable.ic_restore_pro -> {
                // Without a writable saved folder the user is first asked to pick a directory
                // tree; the chosen folder comes back in onActivityResult, which saves it and then
                // continues with backupOrRestore.
                if(!container.hasBackupFolderAccess()) {
                    AlertDialogFragment.Builder(container.childFragmentManager)
                        .setTitle(container.getString(R.string.request_access_folder_title))
                        .setMessage(container.getString(R.string.request_access_folder_message))
                        .addButton("OK") {
                            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                            container.startActivityForResult(intent, container.folderRequestCode)
                        }.build()
                } else {
                    container.backupOrRestore()
                }
            }
            R.drawable.ic_dark_mode, R.drawable.ic_dark_mode_pro -> {
                // Stores the ordinal of the opposite theme mode under THEME_SELECT, then restarts
                // HomeActivity so the stored theme is applied.
                AppPreferences.putInt(
                    "THEME_SELECT",
                    if (AppFlags.isDarkThemeSelected()) DeviceSecurity.ThemeMode.LIGHT.ordinal
                    else DeviceSecurity.ThemeMode.DARK.ordinal
                )
                HomeActivity.start(container.requireActivity())
            }
            R.drawable.ic_wallet_connect, R.drawable.ic_wallet_connect_pro -> {
                // The scanned text is returned to onActivityResult under scanRequestCode.
                ScanQrCodeActivity.startScanFromFragment(container, container.scanRequestCode)
            }
            R.drawable.ic_arbitrage -> {
                ArbitrageActivity.start(container.requireContext())
            }
        }
    }

    /**
     * Free users get the icon unchanged. For pro users known icons map to their pro version, for
     * example ic_tips to ic_tips_pro, and unmapped ones such as ic_login come back as given.
     */
    fun getProIconRes(iconRes: Int): Int {
        if(!AppFlags.isProUser()) return iconRes
        return when(iconRes) {
            R.drawable.ic_rate_us -> R.drawable.ic_rate_us_pro
            R.drawable.ic_dark_mode -> R.drawable.ic_dark_mode_pro
            R.drawable.ic_wallet_connect -> R.drawable.ic_wallet_connect_pro
            R.drawable.ic_about -> R.drawable.ic_about_pro
            R.drawable.ic_language -> R.drawable.ic_language_pro
            R.drawable.ic_feedback -> R.drawable.ic_feedback_pro
            R.drawable.ic_restore -> R.drawable.ic_restore_pro
            R.drawable.ic_tips -> R.drawable.ic_tips_pro
            R.drawable.ic_security -> R.drawable.ic_security_pro
            else -> iconRes
        }
    }

    /**
     * Builds the full list from scratch on each call in a fixed order. It is called from
     * onContextReady, onResume and after backup, restore or delete, so titles follow the current
     * state.
     */
    fun refreshMenuItems() {
        val menu: MutableList<SettingEntity> = mutableListOf(
            SettingEntity(getProIconRes(R.drawable.ic_login), ""),  // No name for login
            SettingEntity(
                getProIconRes(R.drawable.ic_profile_management)
            ))
        // The security entry appears only when a PIN is stored or a user is logged in.
        if (PinStorage.isPinSet() || UserInfo.current != null)
            menu += SettingEntity(
                getProIconRes(R.drawable.ic_security),
                getString(R.string.txt_security)
            )
        menu += SettingEntity(
            getProIconRes(R.drawable.ic_language),
            getString(R.string.txt_language)
        )
        menu += SettingEntity(
            getProIconRes(R.drawable.ic_dark_mode),
            getString(R.string.txt_enable_dark_theme)
        )
        menu += SettingEntity(
            getProIconRes(R.drawable.ic_tips),
            getString(R.string.txt_tips_and_tricks)
        )
        menu += SettingEntity(
            getProIconRes(R.drawable.ic_feedback),
            getString(R.string.txt_send_feedback)
        )
        menu += SettingEntity(
            getProIconRes(R.drawable.ic_rate_us),
            getString(R.string.txt_rating)
        )
        menu += SettingEntity(
            getProIconRes(R.drawable.ic_about),
            getString(R.string.txt_about_us)
        )
        // Without folder access the title offers both actions; with access it shows Restore when a
        // backup exists and Backup otherwise, the same choice backupOrRestore makes.
        val backupOrRestoreTitle = if (!hasBackupFolderAccess())
            getString(R.string.txt_backup) + " / " + getString(R.string.txt_restore)
        else if (BackupHelper.hasBackup()) getString(R.string.txt_restore)
        else getString(R.string.txt_backup)
        menu += SettingEntity(
            getProIconRes(R.drawable.ic_restore),
            backupOrRestoreTitle
        )
        menu += SettingEntity(
            getProIconRes(R.drawable.ic_wallet_connect),
            getString(R.string.txt_wallet_connect)
        )
        // The notification button listener is set again on every refresh, replacing the previous
        // one.
        itemAdapter!!.setItems(menu)

        (view?.findViewById<View>(ViewIds.notificationButton) as RelativeLayout)
            .setOnClickListener { openNotifications(it) }
    }

    private fun openNotifications(view: View) {
        NotifyActivity.start(requireActivity())
        // Posting a zero count reaches setNotificationsBadge in this fragment, which is registered
        // on EventBus, and hides the badge.
        EventBus.getDefault().post(NotifyCount(0))
    }

    @Subscribe
    fun setNotificationsBadge(count: NotifyCount) {
        // A count of 0 or less hides the badge. The text is capped: 42 shows as "42" and 150 shows
        // as "99+".
        val badge = view?.findViewById<View>(ViewIds.flBadge)!!
        badge.visibility = if (count.unread > 0) View.VISIBLE else View.GONE
        val value = view?.findViewById<View>(ViewIds.badgeCount) as TextView
        value.text = if(count.unread < 100) Integer.valueOf(count.unread).toString() else "99+"
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are ignored for both the scan and the folder picker.
        if(resultCode != Activity.RESULT_OK) return
        if(requestCode == scanRequestCode) {
            // The scanner returns its text in an extra keyed by the name of SEND_DATA; a null or
            // empty value stops here without opening anything.
            val walletConnectStr = data?.getStringExtra(DeviceSecurity.ExportAction.SEND_DATA.toString())
            if(walletConnectStr.isNullOrEmpty()) return
            WalletConnectActivity.start(requireActivity(), walletConnectStr)
        } else {
            val uri = data?.data ?: return
            val contentResolver = requireContext().contentResolver
            val dirFile = androidx.documentfile.provider.DocumentFile.fromTreeUri(requireContext(), uri)
            // The folder is kept only if its tree is writable; an unwritable pick is dropped
            // without saving or asking again.
            if (dirFile != null && dirFile.canWrite()) {
                // Keeps only the read and write grant bits present on the returned intent, which
                // are the flags takePersistableUriPermission accepts.
                val takeFlags: Int = data.flags and
                        (Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

                // Persisting the grant lets hasBackupFolderAccess find the folder still writable
                // in later sessions through the URI saved under backup_folder.
                contentResolver.takePersistableUriPermission(uri, takeFlags)
                AppPreferences.putString("backup_folder", uri.toString())

                backupOrRestore()
            }
        }
    }

    /**
     * Reads the saved URI string and checks that its tree is writable; any Throwable while reading
     * or parsing, or a null DocumentFile, gives false.
     */
    private fun hasBackupFolderAccess() : Boolean {
        return try {
            val uri =
                AppPreferences.getString("backup_folder").toUri()
            val dirFile = androidx.documentfile.provider.DocumentFile.fromTreeUri(requireContext(), uri)
            dirFile?.canWrite() ?: false
        } catch (e: Throwable) { false }
    }

    private fun backupOrRestore() {
        if (BackupHelper.hasBackup()) showRestoreDialog()
        else showBackupDialog()
    }

    /**
     * Both buttons go through verifyPinThen, so restoring or deleting needs a PIN that can read
     * the existing backup.
     */
    private fun showRestoreDialog() {
        AlertDialogFragment.Builder(requireActivity().supportFragmentManager)
            .setType(DialogType.WARNING)
            .setTitle(getString(R.string.txt_restore_title))
            .setMessage(getString(R.string.txt_restore_content))
            .addButton(getString(R.string.txt_restore)) {
                // The PIN just entered and checked is the one passed to restoreData. A failure is
                // only logged; on success a dialog is shown whose dismissal refreshes the menu.
                verifyPinThen { pin ->
                    (requireActivity() as BaseActivity)
                        .safeLaunch {
                            showLoading()
                            BackupHelper.restoreData(pin)
                        }
                        .subscribeIoMainResult { result ->
                            dismissLoading()
                            result.exceptionOrNull()?.also { it.logError() }
                            result.onSuccess {
                                AlertDialogFragment.Builder(requireActivity().supportFragmentManager)
                                    .setType(DialogType.SUCCESS)
                                    .setTitle(getString(R.string.txt_success))
                                    .setMessage(getString(R.string.txt_restore_success))
                                    .setOnDismissListener { refreshMenuItems() }
                                    .build()
                            }
                        }
                }
            }
            .addButton(getString(R.string.txt_delete_backup_file)) {
                // The success dialog is shown right after deleteBackup returns, and its dismissal
                // rebuilds the menu so the backup/restore title is computed again.
                verifyPinThen {
                    BackupHelper.deleteBackup()
                    AlertDialogFragment.Builder(requireActivity().supportFragmentManager)
                        .setType(DialogType.SUCCESS)
                        .setTitle(getString(R.string.txt_success))
                        .setMessage(getString(R.string.txt_delete_backup_file))
                        .setOnDismissListener { refreshMenuItems() }
                        .build()
                }
            }
            .build()
    }

    private fun showBackupDialog() {
        // With no stored PIN the user is sent to set one and the backup dialog is not shown; the
        // user has to tap the item again afterwards.
        if (PinStorage.getPin().isEmpty()) {
            InputPinActivity.startInUpdateMode(requireContext(), true)
            return
        }

        val confirmButtonText = getString(R.string.txt_backup)
        val cancelButtonText = getString(R.string.btn_cancel)
        AlertDialogFragment.Builder(childFragmentManager)
            .setType(DialogType.WARNING)
            .setTitle(getString(R.string.txt_backup_title))
            .setMessage(getString(R.string.txt_backup_content))
            .addButton(confirmButtonText) {
                // The activity is kept in a local so the result callback uses the same instance
                // for the dialog and its strings.
                val activity = requireActivity() as BaseActivity
                activity
                    .safeLaunch { showLoading(); BackupHelper.backupData() }
                    .subscribeIoMainResult { result ->
                        result.exceptionOrNull()?.let { it.logError() }

                        result.onSuccess {
                            AlertDialogFragment.Builder(activity.supportFragmentManager)
                                .setType(DialogType.SUCCESS)
                                .setTitle(activity.getString(R.string.txt_success))
                                .setMessage(activity.getString(R.string.txt_backup_success))
                                .build()
                        }

                        // Runs after both success and failure, so the loading indicator is always
                        // dismissed and the title is recomputed.
                        dismissLoading()
                        refreshMenuItems()
                    }
            }
            .addButton(cancelButtonText)
            .build()
    }

    /**
     * The check reads the backup itself with the entered PIN instead of comparing against
     * PinStorage, and the same PIN is handed to the action.
     */
    private fun verifyPinThen(action: (String) -> Unit) {
        PinConfirmDialog.Builder(childFragmentManager)
            .setAction { pin ->
                // Continues only when the backup can be read with the entered PIN
                if (BackupHelper.readBackup(pin) != null) {
                    action(pin)
                }
            }
            .build()
    }

    override fun onDestroyView() {
        // Unregistering before the view is torn down, paired with the registration in
        // onContextReady, stops badge events from reaching setNotificationsBadge, which asserts
        // that the view exists.
        unregisterEventBus()
        super.onDestroyView()
    }
}
