/*
 * Drives the Settings tab from the app's start. Each test reaches Home, switches to the settings
 * list, taps rows, popup items, alert buttons and pickers, then waits with AppStart.runUntil for
 * the app's state or the next activity. The helpers look views up again on every poll, because
 * fragments and rows appear only once the app gets there. UserInfo.current, profiles, wallets and
 * preferences outlive any activity, so tests read them directly, and tearDown logs out before the
 * server stops. FolderProvider plays the document tree a user picks for backups.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import app.approve.AlertDialogFragment
import app.config.CoinType
import app.settings.AppPreferences
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.model.Profile
import com.fenbefen.wallet.model.WalletInfo
import com.fenbefen.wallet.screen.home.HomeActivity
import com.fenbefen.wallet.screen.home.setting.profile.ProfileActivity
import com.fenbefen.wallet.screen.home.setting.profile.ProfileDetailActivity
import com.fenbefen.wallet.screen.login.LoginActivity
import com.fenbefen.wallet.screen.login.LoginFragment
import com.fenbefen.wallet.screen.welcome.AppStart
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import profile.ProfileManager
import standin.CoinGecko
import settings.SettingAdapter
import wallet.model.UserInfo
import java.math.BigInteger

/** The Settings tab's jobs from the app's start: login, profiles, language, theme, backup and restore. */
@RunWith(RobolectricTestRunner::class)
class SettingJobsTest {
    /**
     * The twelve-word all-"abandon" test phrase that the ETH wallet is imported from.
     */
    private val mnemonic = (List(11) { "abandon" } + "about").joinToString(" ")
    /**
     * Taken as the ETH address the mnemonic imports to: the profile test pays it, and the restore
     * test looks for it among the restored wallets.
     */
    private val address = "0x9858effd232b4033e47d90003d41ec34ecaeda94"

    @Before
    fun setUp() = AppStart.prepare()

    @After
    fun tearDown() {
        // UserInfo.current outlives the test, so a login is undone here and the next test starts
        // logged out.
        UserInfo.current?.logout {}
        AppStart.server.stop()
    }

    private fun settings(home: HomeActivity): RecyclerView {
        home.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = HomeActivity.TAB_SETTINGS
        // Waits until the list's adapter has rows; a missing list or adapter counts as zero.
        AppStart.runUntil("the settings") { home.findViewById<RecyclerView>(R.id.settingList)?.adapter?.itemCount ?: 0 > 0 }
        return home.findViewById(R.id.settingList)
    }

    /** The settings row titled [title], scrolled into view. */
    private fun settingRow(home: HomeActivity, title: String): View {
        val list = settings(home)
        // RecyclerView lays out views only near the visible range, so the row is scrolled to by
        // its index in the adapter's data before AppStart.row looks for its view.
        list.scrollToPosition((list.adapter as SettingAdapter).getData().indexOfFirst { it.title == title })
        return AppStart.row(list, title)
    }

    /** Taps the button [label] of the alert shown in [manager]. */
    private fun tapAlert(manager: () -> FragmentManager, label: String) {
        var button: View? = null
        AppStart.runUntil("the alert's $label") {
            // The alert is found by the tag AlertDialogFragment::class.toString(); manager is a
            // lambda, so the fragment manager is fetched on every poll.
            val buttons = manager().findFragmentByTag(AlertDialogFragment::class.toString())?.view?.findViewById<ViewGroup>(R.id.layoutButtons)
            // Every child of layoutButtons is cast to TextView and matched on its text; the match
            // is kept in button so it can be clicked after the wait.
            button = buttons?.let { row -> (0 until row.childCount).map { row.getChildAt(it) }.firstOrNull { (it as TextView).text == label } }
            button != null
        }
        button!!.performClick()
    }

    private fun logIn(home: HomeActivity, email: String, password: String): LoginActivity {
        AppStart.row(settings(home), "Log in").performClick()
        val login = AppStart.follow(home, LoginActivity::class.java)
        login.findViewById<EditText>(R.id.etEmail).setText(email)
        login.findViewById<EditText>(R.id.etPassword).setText(password)
        login.findViewById<View>(R.id.btnLogin).performClick()
        return login
    }

    @Test
    fun aUserLogsInAndOutFromTheSettings() {
        val account = AppStart.server.identity.addAccount("ana@wallet.example", "s3cret-pass")
        val home = AppStart.reachHome()
        val login = logIn(home, account.email, account.password)
        // A login counts as done only when a user is set and LoginActivity is closing.
        AppStart.runUntil("the login") { UserInfo.current != null && login.isFinishing }
        AppStart.returnTo(home)

        // Once logged in, the settings row is titled with the account's email, and tapping it
        // opens ProfileActivity.
        AppStart.row(settings(home), account.email).performClick()
        val profile = AppStart.follow(home, ProfileActivity::class.java)
        profile.findViewById<View>(R.id.btnLogout).performClick()
        tapAlert({ profile.supportFragmentManager }, "Log out")
        AppStart.runUntil("the logout") { UserInfo.current == null && profile.isFinishing }
    }

    @Test
    fun aWrongPasswordIsRefusedAtLogin() {
        AppStart.server.identity.addAccount("ana@wallet.example", "s3cret-pass")
        val home = AppStart.reachHome()
        val login = logIn(home, "ana@wallet.example", "wrong-pass")
        val form = login.supportFragmentManager.fragments.filterIsInstance<LoginFragment>().single()
        // The refusal shows as an alert in the LoginFragment's child fragment manager, not the
        // activity's; afterwards no user is set and LoginActivity stays open.
        AppStart.runUntil("the refusal") { form.childFragmentManager.findFragmentByTag(AlertDialogFragment::class.toString()) != null }
        assertNull(UserInfo.current)
        assertTrue(!login.isFinishing)
    }

    @Test
    fun aSecondProfileIsCreatedAndSwitchedToAndTheWalletTabFollows() {
        CoinType.ETH.getNetworkParams().importMnemonic(mnemonic).blockingGet().persist()
        // One ETH, 10^18 wei, is paid to the wallet; at the 2000.0 price set next, Main's total
        // reads "$2,000".
        AppStart.server.ethereum.transfer("0x1111111111111111111111111111111111111111", address, BigInteger.TEN.pow(18), 1_700_000_000)
        AppStart.server.coinGecko.prices["ethereum"] = CoinGecko.Price(2000.0, 5.0)
        val home = AppStart.reachHome()
        fun total() = home.findViewById<TextView?>(R.id.tvTotalBalance)?.text?.toString()
        AppStart.runUntil("the main profile's total") { total() == "$2,000" }

        val list = settings(home)
        // The addProfile button on the "Main" row opens ProfileDetailActivity; saving with no name
        // typed must create "Profile 2".
        AppStart.row(list, "Main").findViewById<View>(R.id.addProfile).performClick()
        val detail = AppStart.follow(home, ProfileDetailActivity::class.java)
        detail.findViewById<View>(R.id.btnSave).performClick()
        AppStart.runUntil("the new profile") { Profile.getAll().any { it.name == "Profile 2" } }

        // Tapping the action button on the new profile's row switches to that profile at once,
        // since the next assertion reads the current profile without waiting.
        AppStart.row(list.findViewById(R.id.profileList), "Profile 2").findViewById<View>(R.id.imvProfileAction).performClick()
        assertEquals("Profile 2", ProfileManager.getCurrentProfile().name)
        home.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = HomeActivity.TAB_WALLET
        // The total changes from "$2,000" to "--" once the wallet tab follows the new profile.
        AppStart.runUntil("the new profile's wallet tab") { total() == "--" }
    }

    @Test
    fun theLanguageDropDownRestartsHomeInThatLanguage() {
        // Taps the row, clicks the given position in the dropdown of the latest popup window
        // Robolectric recorded, and returns the HomeActivity started afresh; here position 1 gives
        // Vietnamese and 0 English.
        fun pick(home: HomeActivity, row: String, position: Int): HomeActivity {
            settingRow(home, row).performClick()
            shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
                .findViewById<ListView>(R.id.dropdownList).performItemClick(null, position, position.toLong())
            return AppStart.follow(home, HomeActivity::class.java)
        }
        fun tabs(home: HomeActivity) = home.findViewById<BottomNavigationView>(R.id.bottomNavigation).menu.let { menu -> (0 until menu.size()).map { menu.getItem(it).title.toString() } }
        val vietnamese = pick(AppStart.reachHome(), "Language", 1)
        assertEquals("vi", vietnamese.resources.configuration.locales[0].language)
        assertEquals(listOf("Ví", "Thị trường", "Trao đổi", "DApp", "Cài đặt"), tabs(vietnamese))
        // Each translated row title is looked up through settingRow, which scrolls to the row and
        // fetches its view.
        listOf("Bảo mật", "Ngôn ngữ", "Giao diện tối", "Mẹo và thủ thuật", "Gửi phản hồi", "Đánh giá ứng dụng", "Về chúng tôi").forEach { settingRow(vietnamese, it) }

        // The language row is now titled "Ngôn ngữ"; position 0 switches back to English.
        val english = pick(vietnamese, "Ngôn ngữ", 0)
        assertEquals(listOf("Wallet", "Market", "Exchange", "DApps", "Settings"), tabs(english))
        listOf("Security", "Language", "Dark theme", "Tips and tricks", "Send feedback", "Rate the app", "About us").forEach { settingRow(english, it) }
    }

    @Test
    fun theDarkModeSwitchRestartsHomeInTheOtherTheme() {
        // Reads the current theme's themeName attribute as a string; the app starts in "dark".
        fun themeOf(activity: Activity) = TypedValue().also { activity.theme.resolveAttribute(R.attr.themeName, it, true) }.string
        val home = AppStart.reachHome()
        assertEquals("dark", themeOf(home))
        settingRow(home, "Dark theme").performClick()
        // The switch restarts HomeActivity, and the new instance resolves "light".
        assertEquals("light", themeOf(AppStart.follow(home, HomeActivity::class.java)))
    }

    @Test
    fun theWalletsAreBackedUpToAFolderAndRestoredIntoAFreshInstall() {
        // Registers FolderProvider under its authority; tree is the document-tree URI of its ROOT,
        // the one the picker answer below hands back.
        val folder = Robolectric.setupContentProvider(FolderProvider::class.java, FolderProvider.AUTHORITY)
        val tree = DocumentsContract.buildTreeDocumentUri(FolderProvider.AUTHORITY, FolderProvider.ROOT)
        CoinType.ETH.getNetworkParams().importMnemonic(mnemonic).blockingGet().persist()
        AppPreferences.putString("backup_folder", "")

        // Taps the row and accepts the alert with "OK". It then checks the app asked for
        // ACTION_OPEN_DOCUMENT_TREE and answers with tree plus read and write grants, as the
        // system picker would.
        fun pickFolder(home: HomeActivity, row: String) {
            settingRow(home, row).performClick()
            val fragment = home.supportFragmentManager.fragments.filterIsInstance<SettingFragment>().single()
            tapAlert({ fragment.childFragmentManager }, "OK")
            val request = shadowOf(home).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.action)
            shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK,
                Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
        }

        var home = AppStart.reachHome()
        pickFolder(home, "Backup / Restore")
        val settingFragment = home.supportFragmentManager.fragments.filterIsInstance<SettingFragment>().single()
        // A folder that refuses the new file: no success is shown, and the row offers the backup again.
        folder.refuse = true
        tapAlert({ settingFragment.childFragmentManager }, "Backup")
        // refused is set only when FolderProvider turns down a createDocument call.
        AppStart.runUntil("the refusal") { folder.refused }
        val refusedAt = System.currentTimeMillis()
        // One more second of real time gives a late success alert the chance to appear before the
        // check below.
        AppStart.runUntil("the backup's end") { System.currentTimeMillis() - refusedAt > 1000 }
        val success = home.supportFragmentManager.findFragmentByTag(AlertDialogFragment::class.toString())?.view?.let { AppStart.texts(it) }.orEmpty()
        assertFalse(home.getString(R.string.txt_backup_success) in success)
        folder.refuse = false
        // With a folder picked, the row is titled "Backup", and its alert offers "Backup" again.
        settingRow(home, "Backup").performClick()
        tapAlert({ settingFragment.childFragmentManager }, "Backup")
        // The backup goes to a file named ".backup" in the folder; the wait ends once that file
        // has content.
        AppStart.runUntil("the backup file") { folder.dir.resolve(".backup").length() > 0 }

        // A fresh install: no profiles, wallets, seeds, folder or PIN kept; the first start makes profile "Main".
        AppStart.server.stop()
        AppStart.prepare()
        AppPreferences.putString("backup_folder", "")
        home = AppStart.reachHome()
        pickFolder(home, "Backup / Restore")
        // In the fresh install the alert offering "Restore" appears in home's own fragment
        // manager, not SettingFragment's.
        tapAlert({ home.supportFragmentManager }, "Restore")
        AppStart.runUntil("the PIN confirmation") { AppStart.latestDialog()?.findViewById<View>(R.id.pinInput) != null }
        // The restore asks for the PIN in a dialog; AppStart.PIN is typed and confirmed.
        AppStart.latestDialog()!!.run { findViewById<EditText>(R.id.pinInput).setText(AppStart.PIN); findViewById<View>(R.id.confirmButton).performClick() }
        // Addresses are compared in lower case, so the restored wallet matches whatever letter
        // case it is stored with.
        AppStart.runUntil("the restored wallets") { WalletInfo.findAllWallets().any { it.address.lowercase() == address } }
        // The restored "Main" is kept beside the fresh install's "Main" under the name "Main(1)".
        assertEquals(listOf("Main", "Main(1)"), Profile.getAll().map { it.name })
    }

    /** A user-picked folder as the Storage Access Framework hands it over: a flat tree of files. */
    class FolderProvider : android.content.ContentProvider() {
        /**
         * Document ids are file names inside this temporary directory, and ROOT is reported as a
         * directory.
         */
        val dir: java.io.File = kotlin.io.path.createTempDirectory("backup").toFile()
        /**
         * While refuse is set, createDocument calls fail, and refused records that one arrived.
         */
        var refuse = false
        var refused = false

        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: android.content.ContentValues?): Uri? = null
        override fun update(uri: Uri, values: android.content.ContentValues?, selection: String?, args: Array<String>?) = 0
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): android.database.Cursor {
            // A "children" URI lists every file in dir; any other URI describes the single
            // document it names, and a missing projection yields just the id column.
            val ids = if (uri.lastPathSegment == "children") dir.list()!!.toList() else listOf(DocumentsContract.getDocumentId(uri))
            val columns = projection ?: arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID)
            return android.database.MatrixCursor(columns).apply {
                ids.forEach { id ->
                    addRow(columns.map { column ->
                        when (column) {
                            // ROOT is typed as a directory and every other id as text/plain. Flags
                            // allow creating and deleting, and every other column, the display
                            // name included, gets the id.
                            DocumentsContract.Document.COLUMN_MIME_TYPE -> if (id == ROOT) DocumentsContract.Document.MIME_TYPE_DIR else "text/plain"
                            DocumentsContract.Document.COLUMN_FLAGS -> DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE or DocumentsContract.Document.FLAG_SUPPORTS_DELETE
                            else -> id
                        }
                    })
                }
            }
        }

        /**
         * DocumentsContract's client calls arrive here with their target in EXTRA_URI. Any method
         * other than createDocument deletes the file named by that URI's document id and returns
         * null.
         */
        override fun call(method: String, arg: String?, extras: android.os.Bundle?): android.os.Bundle? {
            val uri = extras!!.getParcelable<Uri>(DocumentsContract.EXTRA_URI)!!
            if (method != "android:createDocument") return null.also { dir.resolve(DocumentsContract.getDocumentId(uri)).delete() }
            if (refuse) return null.also { refused = true }
            // The new file takes the requested display name, and its URI is built under the tree
            // URI passed in.
            val name = extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME)!!
            dir.resolve(name).createNewFile()
            return android.os.Bundle().apply { putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(uri, name)) }
        }

        /**
         * Opens the file named by the document id, with the mode string parsed into
         * ParcelFileDescriptor flags.
         */
        override fun openFile(uri: Uri, mode: String): android.os.ParcelFileDescriptor =
            android.os.ParcelFileDescriptor.open(dir.resolve(DocumentsContract.getDocumentId(uri)), android.os.ParcelFileDescriptor.parseMode(mode))

        companion object {
            const val AUTHORITY = "test.folder"
            const val ROOT = "root"
        }
    }
}
