/*
 * Displays one inventory item of a token: its image, token id, name and description are bound into
 * one of two layouts chosen by the pro-user flag. Each field can be copied, and the screen opens
 * the send or receive screens or burns the item. Inventory and token are read lazily from intent
 * extras that start writes, so start is the expected entry point. Burn visibility is fetched
 * asynchronously after binding. A burn needs a warning dialog and a confirmed PIN, then records an
 * outgoing transaction, shows success and, on dismissal, finishes and posts a network-changed
 * event.
 */
package com.fenbefen.wallet.screen.transactiondetail

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import app.extensions.DailyGlideProvider
import app.extensions.applySignature
import app.extensions.show
import app.extensions.showError
import app.extensions.toMidasToken
import app.settings.ClipboardHelper
import app.settings.ToastHelper
import app.approve.AlertDialogFragment
import app.approve.DialogType
import app.approve.PinDialog
import app.config.AppFlags
import app.midas.api.MidasApi
import app.midas.api.subscribeIoMainResult
import app.wallet.McashWallet
import app.wallet.tokens.NetworkChangedEvent
import chain.tron.mcash.MCashChainService
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseActivity
import com.fenbefen.wallet.model.Transaction
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.screen.receive.ReceiveActivity
import com.fenbefen.wallet.screen.send.SendTokenActivity
import midas.chain.tron.model.Inventory
import org.greenrobot.eventbus.EventBus

class InventoryDetailActivity : BaseActivity(), View.OnClickListener {
    /**
     * The inventory arrives as JSON keyed by its class name, and the !! makes a missing extra
     * throw the first time inventory is read.
     */
    private val inventoryLazy = lazy {
        val str = intent.getStringExtra(Inventory::class.java.name)!!
        Inventory.fromJson(str)
    }

    /**
     * When the parcelable token is absent, the thrown exception carries the extras (or the data
     * string) as its message.
     */
    private val tokenLazy = lazy {
        intent.getParcelableExtra<Token>(Token::class.java.name)
            ?: throw NullPointerException(intent.extras?.toString() ?: intent.dataString)
    }

    companion object {
        /**
         * These keys must match the ones the two lazy properties read; changing one side alone
         * breaks this screen.
         */
        fun start(context: Context, inventory: Inventory, token: Token) {
            val intent = Intent(context, InventoryDetailActivity::class.java)
            intent.putExtra(Inventory::class.java.name, inventory.toJson())
            intent.putExtra(Token::class.java.name, token)
            context.startActivity(intent)
        }
    }

    /**
     * Both layouts must contain every view id looked up in initViews and onClick, since
     * findViewById results are used directly.
     */
    override fun getLayoutId() = if (AppFlags.isProUser()) R.layout.activity_inventory_detail_pro
    else R.layout.activity_inventory_detail

    override fun initViews() {
        DailyGlideProvider.createDailyGlideRequest(this).applySignature(600)
            .load(inventory.image)
            .into(findViewById<ImageView>(R.id.imgInventory))
        findViewById<TextView>(R.id.tvTokenId).text = inventory.tokenId
        findViewById<TextView>(R.id.tvOwnerName).text = inventory.name
        findViewById<TextView>(R.id.tvDescription).text = inventory.description
        findViewById<AppCompatImageView>(R.id.imvTokenId).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.imvOwnerName).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.imvDescription).setOnClickListener(this)
        findViewById<View>(R.id.imvBack).setOnClickListener(this)
        findViewById<Button>(R.id.btnSend).setOnClickListener(this)
        findViewById<Button>(R.id.btnReceive).setOnClickListener(this)
        findViewById<TextView>(R.id.tvBurn).setOnClickListener(this)
        // The burn label keeps its layout default until the API confirms the item is burnable.
        refreshBurnVisibility()

    }

    private fun refreshBurnVisibility() {
        // Only a successful result equal to true shows the label; a failure or false leaves it
        // untouched, and nothing here hides it again.
        MidasApi.isBurnable(token.contractAddress, inventory.tokenId).subscribeIoMainResult {
            if (it.isSuccess && it.getOrNull() == true) {
                findViewById<TextView>(R.id.tvBurn).show()
            }
        }
    }

    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.btnReceive -> {
                ReceiveActivity.start(this, token)
            }

            R.id.btnSend -> {
                // The tokenId is passed by writing it into the shared token's description, which
                // stays changed for the rest of this screen.
                token.description = inventory.tokenId
                SendTokenActivity.start(this, token)
            }

            R.id.imvBack -> {
                onBackPressed()
            }

            R.id.imvDescription -> {
                //description
                val text = findViewById<TextView>(R.id.tvDescription).text.toString()
                // The copy handlers read the displayed text rather than the model and skip empty
                // text, so no empty clipboard entry or toast is produced.
                if (text.isNotEmpty()) {
                    ClipboardHelper.copyToClipboard("description", text)
                    val msg = getString(R.string.msg_copy_alert, getString(R.string.txt_description))
                    ToastHelper.showMessage(msg)
                }
            }

            R.id.imvOwnerName -> {
                //name
                val text = findViewById<TextView>(R.id.tvOwnerName).text.toString()
                if (text.isNotEmpty()) {
                    ClipboardHelper.copyToClipboard("name", text)
                    val msg = getString(R.string.msg_copy_alert, getString(R.string.txt_name))
                    ToastHelper.showMessage(msg)
                }
            }

            R.id.imvTokenId -> {
                //token id
                val text = findViewById<TextView>(R.id.tvTokenId).text.toString()
                if (text.isNotEmpty()) {
                    ClipboardHelper.copyToClipboard("tokenId", text)
                    val msg = getString(R.string.msg_copy_alert, getString(R.string.txt_token_id))
                    ToastHelper.showMessage(msg)
                }
            }

            R.id.tvBurn -> {
                // The title is formatted with the token name and tokenId; the cancel button's
                // handler does nothing.
                AlertDialogFragment.Builder(supportFragmentManager)
                    .setType(DialogType.WARNING)
                    .setTitle(getString(R.string.burn_alert_title,token.name,inventory.tokenId))
                    .addButton(getString(R.string.txt_burn)) {
                        // the burn only runs after the PIN has been confirmed
                        PinDialog.show(this) {
                            if (it) {
                                burn()
                            }
                        }
                    }
                    .addButton(getString(R.string.btn_cancel)) {
                    }
                    .build()
            }
        }
    }

    private fun burn() {
        // The key service is cast to MCashChainService and the tokenId must parse as a Long for
        // burnNft to be called.
        safeLaunch {
            (McashWallet.keyService as MCashChainService).burnNft(
                McashWallet.privateKey,
                token.toMidasToken(), inventory.tokenId.toLong()
            )
        }.subscribeIoMainResult {
            // A failure is shown through showError, and the success branch below is checked
            // independently of it.
            it.exceptionOrNull()?.let {
                showError(it, supportFragmentManager)
            }

            if(it.isSuccess){
                // records the burn as an outgoing transfer of a single item
                Transaction.createOutgoing(it.getOrThrow().result.txHash,token,1.toBigDecimal(),"")
                AlertDialogFragment.Builder(supportFragmentManager)
                    .setType(DialogType.SUCCESS)
                    .setTitle(getString(R.string.txt_success))
                    .setOnDismissListener {
                        // The event is posted after finish, for subscribers elsewhere to react to
                        // the changed holdings.
                        finish()
                        EventBus.getDefault().post(NetworkChangedEvent(true))
                    }
                    .build()
            }
        }
    }

    /**
     * These delegates must stay declared after inventoryLazy and tokenLazy, because a `by`
     * delegate reads its Lazy field during construction and an earlier position would see it still
     * null.
     */
    private val inventory by inventoryLazy
    private val token by tokenLazy
    override fun isAdsEnabled() = false
}
