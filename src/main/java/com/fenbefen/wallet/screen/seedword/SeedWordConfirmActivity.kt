/*
 * Runs a seed-phrase confirmation screen. The mnemonic from the launch intent is split into word
 * tags and shown in shuffled order, and the user moves them into a selected list. Its space-joined
 * names must equal the mnemonic before the wallet is imported. Tag-view callbacks keep
 * selectedTags, shuffledTags and the two tag views in step, and the skip dialog fills the
 * selection in original order. A successful import stores walletInfo, then a PIN dialog or
 * InputPinActivity (request 274) gates goHome, which persists the wallet and opens HomeActivity.
 */
package com.fenbefen.wallet.screen.seedword

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import app.approve.AlertDialogFragment
import app.approve.DialogType
import app.approve.LoadingDialog
import app.approve.PinDialog
import app.config.AppFlags
import app.config.CoinType
import app.midas.api.subscribeIoMainResult
import app.order.lending.SeedListAdapter
import app.settings.PinStorage
import app.setup.ViewIds
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseActivity
import com.fenbefen.wallet.model.WalletInfo
import com.fenbefen.wallet.screen.home.HomeActivity
import com.fenbefen.wallet.screen.pin.InputPinActivity
import com.fenbefen.wallet.view.tag.MultiTagKeepStatusView
import com.fenbefen.wallet.view.tag.MultiTagView
import io.realm.Realm
import livedata.AppEventHub
import wallet.model.SeedWordTag
import java.util.Locale

class SeedWordConfirmActivity : BaseActivity(), MultiTagView.TagChangeListener, com.fenbefen.wallet.view.tag.MultiTagKeepStatusView.TagChangeListener {

    companion object {

        /**
         * The network travels as its enum ordinal under the CoinType class-name key, and
         * networkLazy turns it back into a constant by indexing CoinType.values().
         */
        fun launch(context: Context, mnemonic: String, network: CoinType) {
            val intent = Intent(context, SeedWordConfirmActivity::class.java)
            intent.putExtra("mnemonic", mnemonic)
            intent.putExtra(CoinType::class.java.name, network.ordinal)
            context.startActivity(intent)
        }
    }

    private var realm: Realm? = null
    private var walletInfo: WalletInfo? = null

    /**
     * selectedTags holds picks in the order the user made them, allWords keeps mnemonic order and
     * shuffledTags holds the same tag instances in random order, so indexOf on one list locates a
     * tag's position in the others.
     */
    private val selectedTags = ArrayList<SeedWordTag>()
    private val allWords = ArrayList<SeedWordTag>()
    private val shuffledTags = ArrayList<SeedWordTag>()
    private val tagAdapter = SeedListAdapter(shuffledTags)

    private val mnemonicLazy: String by lazy {
        // Read on first access, so the launch intent must carry "mnemonic" or this throws.
        intent.getStringExtra("mnemonic")!!
    }

    /** Fills in the seed words in their original order, as if the user had picked them. */
    private fun refreshSelection() {
        try {
            selectedTags.clear()
            findViewById<com.fenbefen.wallet.view.tag.MultiTagKeepStatusView>(ViewIds.wordChoices).removeAllViews()
            findViewById<MultiTagView>(ViewIds.selectedWords).removeAllViews()

            val wordCount = allWords.size
            if (wordCount > 0) {
                // Each word, taken in mnemonic order, is looked up among the shuffled choices,
                // marked there and appended, so afterwards selectedTags joins to exactly the
                // mnemonic.
                for (i in 0 until wordCount) {
                    val index: Int = shuffledTags.indexOf(allWords[i])
                    findViewById<com.fenbefen.wallet.view.tag.MultiTagKeepStatusView>(ViewIds.wordChoices).setSelected(index)
                    selectedTags.add(allWords[i])
                    findViewById<MultiTagView>(ViewIds.selectedWords).setTags(selectedTags)
                }
            }
            // Skip stays enabled only while fewer than 12 words are selected, so a full 12-word
            // fill disables it.
            findViewById<TextView>(ViewIds.skipButton).isEnabled = selectedTags.size < 12
        } catch (e: Exception) {
        }
    }

    private val networkLazy: CoinType by lazy {
        // -1 is the fallback when the extra is absent.
        val network: Int = intent.getIntExtra(CoinType::class.java.name, -1)
        (if (network == -1) null else CoinType.values()[network])!!
    }


    private fun isMnemonicCorrect(): Boolean {
        // For example, picks "apple" then "bird" give "apple bird", which is compared
        // case-sensitively with the stored mnemonic.
        val input = selectedTags.joinToString(" ") { tag -> tag.getName() }
        return input == getMnemonic()
    }

    private fun importWallet(network: CoinType) {
        LoadingDialog.obtain(this).show()
        val networkWallet = network.getNetworkParams()
        val me = this
        // The mnemonic is lowercased with the device default locale before import. On failure the
        // loading dialog is dismissed and the exception text, or a generic seed-word error, is
        // shown.
        networkWallet.importMnemonic(getMnemonic().lowercase(Locale.getDefault())).subscribeIoMainResult { result ->
            if (result.isFailure) {
                LoadingDialog.obtain(me).dismiss()
                me.findViewById<TextView>(ViewIds.errorText).text =
                    result.exceptionOrNull()?.localizedMessage ?: me.getString(R.string.msg_error_seed_word)
            }
            if (result.isSuccess) {
                me.walletInfo = result.getOrNull()
                if (PinStorage.isPinSet()) {
                    PinDialog.show(me) { authenticated: Boolean ->
                        if (authenticated) {
                            me.goHome()
                        } else {
                            me.finish()
                        }
                    }
                } else {
                    // Request code 274 is matched in onActivityResult to continue to goHome.
                    InputPinActivity.startForResult(me, 274)
                }
            }
        }
    }

    private fun getMnemonic(): String {
        return mnemonicLazy
    }

    private val network: CoinType
        get() = networkLazy


    private fun buildTags() {
        val mnemonic = getMnemonic()
        // Words are split on single spaces and trimmed, and each tag's id is its position as a
        // string, for example "0" to "11" for twelve words.
        val wordList = mnemonic.split(" ").map { word -> word.trim() }
        for ((i, w: String) in wordList.withIndex()) {
            val tag = SeedWordTag(i.toString(), w, false)
            allWords.add(tag)
            shuffledTags.add(tag)
        }
        // Shuffling happens before notify and setTags so the choice view shows the random order.
        shuffledTags.shuffle()
        tagAdapter.notifyDataSetChanged()
        findViewById<MultiTagView>(ViewIds.selectedWords).setTagChangeListener(this)
        findViewById<com.fenbefen.wallet.view.tag.MultiTagKeepStatusView>(ViewIds.wordChoices).setTagChangeListener(this)
        findViewById<com.fenbefen.wallet.view.tag.MultiTagKeepStatusView>(ViewIds.wordChoices).setTags(shuffledTags)
    }

    private fun onConfirmClick(view: View) {
        if (isMnemonicCorrect()) {
            findViewById<TextView>(ViewIds.errorText).text = ""
            importWallet(network)
        } else {
            findViewById<TextView>(ViewIds.errorText).text = getString(R.string.msg_error_seed_word)
        }
    }

    private fun onSkipClick(view: View) {
        showSkipDialog()
    }

    private fun showSkipDialog() {
        val fragmentManager: FragmentManager = supportFragmentManager
        AlertDialogFragment.Builder(fragmentManager)
            .setType(DialogType.WARNING)
            .setMessage(getString(R.string.msg_skip_confirm_seedwords))
            .setCancelable(false)
            .addButton(getString(R.string.txt_confirm)) {
                refreshSelection()
            }
            .addNegativeButton(getString(R.string.btn_cancel))
            .build()
    }

    private fun goHome() {
        // Returns without navigating when no wallet is stored, for example after a failed PIN
        // setup has cleared it.
        val wallet = walletInfo ?: return
        wallet.persist()
        val intent = Intent(this, HomeActivity::class.java)
        // Clears any activities above an existing HomeActivity instead of stacking a new one on
        // top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        // Posts true to the app-wide event hub once Home has been started.
        AppEventHub.getLiveData().value = true
        this.finish()
    }

    override fun onTagAdded(tag: SeedWordTag) {
        // The tag arrives from the choice view, so its shuffled index both marks the choice as
        // used and selects the instance that is appended.
        val index = shuffledTags.indexOf(tag)
        findViewById<com.fenbefen.wallet.view.tag.MultiTagKeepStatusView>(ViewIds.wordChoices).setSelected(index)
        selectedTags.add(shuffledTags.get(index))
        findViewById<MultiTagView>(ViewIds.selectedWords).setTags(selectedTags)
        findViewById<TextView>(ViewIds.skipButton).isEnabled = selectedTags.size < 12
    }

    override fun onTagRemoved(tag: SeedWordTag) {
        // Removed by its selected position from the selected view and list, then from the choice
        // view by its shuffled position. shuffledTags itself is left unchanged.
        val index = selectedTags.indexOf(tag)
        findViewById<MultiTagView>(ViewIds.selectedWords).removeTag(index)
        selectedTags.removeAt(index)

        val index2 = shuffledTags.indexOf(tag)
        findViewById<com.fenbefen.wallet.view.tag.MultiTagKeepStatusView>(ViewIds.wordChoices).removeTag(index2)

        findViewById<TextView>(ViewIds.skipButton).isEnabled = !(selectedTags.size >= 12)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        LoadingDialog.obtain(this).dismiss()
        // Any result other than OK clears walletInfo, so a later goHome does nothing.
        if (resultCode == RESULT_OK) {
            if (requestCode == 274) {
                goHome()
            }
        } else {
            // failure
            walletInfo = null
        }
    }

    override fun onDestroy() {
        window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        realm?.close()
        realm = null
        super.onDestroy()
    }

    override fun getLayoutId(): Int {
        // The layout is chosen by AppFlags, and the ViewIds lookups here expect whichever layout
        // is used to contain those views.
        if (AppFlags.isProUser()) {
            return R.layout.activity_seed_word_confirm_pro
        } else {
            return R.layout.activity_seed_word_confirm
        }
    }


    override fun initViews() {
        // buildTags runs first because it looks up views from the layout that was just set.
        buildTags()
        realm = Realm.getDefaultInstance()
        findViewById<LinearLayout>(ViewIds.confirmButton).setOnClickListener { view: View -> onConfirmClick(view) }
        findViewById<TextView>(ViewIds.skipButton).setOnClickListener { view: View -> onSkipClick(view) }
        // FLAG_SECURE keeps the seed words out of screenshots and recent-apps previews until
        // onDestroy clears it.
        window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

}
