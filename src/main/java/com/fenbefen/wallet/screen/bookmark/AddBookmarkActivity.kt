/*
 * Edits one bookmark received in the intent under the Bookmark class name: the user can rename it
 * and pick a chain from a dropdown. On save the changed bookmark goes back as a RESULT_OK extra
 * under the same key. It is not written to storage here, so persisting it is up to the caller. The
 * bookmark is read lazily, and the chain dropdown is built on its first tap.
 */
package com.fenbefen.wallet.screen.bookmark

import android.app.Activity
import android.content.Intent
import android.os.Parcelable
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BackButtonActivity
import com.fenbefen.wallet.base.DropDown
import com.fenbefen.wallet.model.Bookmark
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.view.dropdown.ImageDropDown
import app.config.AppFlags
import app.dapp.DappChain
import app.extensions.loadImageInto
import app.settings.ToastHelper
import app.setup.ViewIds

class AddBookmarkActivity : BackButtonActivity() {

    /**
     * Read on first access in initViews. A missing extra throws NullPointerException carrying the
     * extras or data string, and a Parcelable of another type fails the cast.
     */
    private val bookmark by lazy {
        val intent = intent
        (intent.getParcelableExtra<Parcelable>(Bookmark::class.java.name)
            ?: throw NullPointerException(intent.extras?.toString() ?: intent.dataString)) as Bookmark
    }

    private val chainDropDown by lazy {
        // Only DappChain entries that have a Token with the same code are kept, so dropdown
        // positions index this filtered list, not the enum order.
        val chains = DappChain.values().mapNotNull { Token.findByCode(it.name) }
        DropDown.Builder<Token>(this, chains)
            .setAnchor(findViewById<TextView>(ViewIds.tvChain))
            .setItemLayout(if (AppFlags.isProUser()) R.layout.dropdown_image_pro else R.layout.dropdown_image) { token, view ->
                (view as ImageDropDown).setData(token.name, token.logo)
            }
            .setOnItemClickListener { _, _, p, _ ->
                bookmark.chain = chains[p].chain
                findViewById<TextView>(ViewIds.tvChain).text = chains[p].name
            }
            .build()
    }

    private fun onCancelClick(view: View) {
        finish()
    }

    private fun onChainPickerClick(view: View) {
        chainDropDown.show()
    }

    private fun onSaveClick(view: View) {
        val bm = bookmark

        // Trimmed, and blank input becomes null, so whitespace alone triggers the toast and leaves
        // the bookmark unchanged.
        val name = findViewById<EditText>(ViewIds.edtName).text.toString().trim().takeIf { !it.isBlank() }
        if (name == null) {
            ToastHelper.showMessage(getString(R.string.please_input_name))
            return
        }
        bm.name = name

        // Only reject a duplicate URL when the chain differs from the stored bookmark's chain
        val existingBm = Bookmark.findByCreatedAt(bm.createdAt)
        // Example: a stored bookmark on chain A saved again on A skips the lookup and passes.
        // Moving it to chain B fails if another bookmark with the same URL exists on B. When no
        // stored bookmark matches createdAt, the null chain never equals bm.chain, so the lookup
        // always runs.
        if (existingBm?.chain != bm.chain && Bookmark.findByUrlAndChain(bm.url, bm.chain) != null) {
            ToastHelper.showMessage("Bookmark already exist!")
            return
        }

        val intent = Intent()
        intent.putExtra(Bookmark::class.java.name, bm)
        setResult(Activity.RESULT_OK, intent)

        ToastHelper.showMessage(getString(R.string.saved_successfully))
        finish()
    }

    override fun getLayoutId() = if (AppFlags.isProUser()) R.layout.activity_add_bookmark_pro else R.layout.activity_add_bookmark

    override fun initViews() {
        val bm = bookmark
        findViewById<EditText>(ViewIds.edtName).setText(bm.name)
        findViewById<EditText>(ViewIds.edtUrl).setText(bm.url)
        findViewById<TextView>(ViewIds.tvChain).text = bm.chain
        findViewById<ImageView>(ViewIds.imvFavicon).loadImageInto(bm.favicon)

        findViewById<Button>(ViewIds.btnCancel).setOnClickListener { onCancelClick(it) }
        findViewById<TextView>(ViewIds.tvChain).setOnClickListener { onChainPickerClick(it) }
        findViewById<Button>(ViewIds.btnSave).setOnClickListener { onSaveClick(it) }
    }
}
