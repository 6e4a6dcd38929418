/*
 * Lets the user buy a pro subscription, request a trial, or change the pro account email. The
 * price list is loaded into BuyVersionAdapter. Buying turns the server's response into a
 * PaymentRequest, keeps it in pendingPayment and sends it. A Transaction posted on EventBus then
 * completes the purchase if it matches that payment, which triggers a refresh through
 * fetchUserInfo and updateProView. Events arrive only between the registerEventBus call in
 * onCreate and the unregister call in onDestroy.
 */
package com.fenbefen.wallet.screen.home.setting.proversion

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import app.approve.AlertDialogFragment
import app.approve.DialogType
import app.approve.LoadingDialog
import app.approve.PinDialog
import app.config.AppFlags
import app.config.CoinType
import app.config.DateFormats
import app.extensions.getJsonObjectOrNull
import app.extensions.getThemeColor
import app.extensions.show
import app.extensions.showError
import app.midas.api.subscribeIoMainResult
import app.model.MidasProPrice
import app.pro.MidasProRepository
import app.settings.AppUtils
import app.settings.DateUtils
import app.settings.ToastHelper
import app.settings.registerEventBus
import app.settings.unregisterEventBus
import app.setup.ViewIds
import app.ui.adapter.BuyVersionAdapter
import app.wallet.NetworkWallet
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BackButtonActivity
import com.fenbefen.wallet.model.Transaction
import org.greenrobot.eventbus.Subscribe
import wallet.model.PaymentRequest
import wallet.model.UserInfo

class ProVersionActivity : BackButtonActivity(), View.OnClickListener {

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, ProVersionActivity::class.java))
        }
    }

    /**
     * buyPro reads items and select from this adapter to find the chosen price.
     */
    val adapter = BuyVersionAdapter()
    /**
     * Set by buyPro and cleared once a matching transaction arrives. While it is null, every
     * posted Transaction is ignored.
     */
    private var pendingPayment: PaymentRequest? = null

    /**
     * A failed request is not reported here. Within this class, this is the only place that
     * enables btnBuy, and it does so only for a non-empty list; otherwise the button keeps its
     * layout state.
     */
    private fun loadProList() {
        subscribeIoMainResult(MidasProRepository.getPriceList()) { result ->
            if (result.isSuccess) {
                @Suppress("UNCHECKED_CAST")
                val proPrices = result.getOrNull() as List<MidasProPrice>
                if (proPrices.isNotEmpty()) {
                    adapter.items = proPrices
                    findViewById<Button>(ViewIds.btnBuy).isEnabled = true
                }
            }
        }
    }

    private fun updateProView() {
        // Returns without changes if there is no current user or no proUser. Inside the block,
        // canRequestTrial, isProAccount and expired belong to proUser.
        with(UserInfo.current?.proUser ?: return) {
            // The trial row shows only for a user who can request a trial and is not yet a pro
            // account. For example, canRequestTrial=true and isProAccount=true gives GONE.
            findViewById<LinearLayout>(ViewIds.llTrial).visibility = if (canRequestTrial && !isProAccount) View.VISIBLE else View.GONE
            findViewById<LinearLayout>(ViewIds.llManageMyAccount)?.visibility = View.VISIBLE
            // Whether the expiry line shows follows AppFlags.isProUser(), not isProAccount.
            if (AppFlags.isProUser()) {
                findViewById<TextView>(ViewIds.tvProExpired)?.show()
                findViewById<TextView>(ViewIds.tvProExpired)?.text = "${getString(R.string.expires_time)}: ${DateUtils.formatTimestamp(expired, DateFormats.instance.dateTimeFormat)}"
            }
        }
    }

    /**
     * A purchase needs an MCASH wallet address. Without one, the create-wallet prompt is shown and
     * no request is sent.
     */
    private fun buyPro() {
        if (NetworkWallet.walletFor("MCASH").address.isEmpty()) {
            NetworkWallet.walletFor("MCASH").showCreateWallet(supportFragmentManager)
            return
        }
        LoadingDialog.show(this)
        // Sends the id of the price at the adapter's selected index.
        subscribeIoMainResult(MidasProRepository.requestProVersion(adapter.items[adapter.select].id), {
            LoadingDialog.dismiss(this)
            it.exceptionOrNull()?.let { error -> showError(error, supportFragmentManager) }
            if (it.isSuccess) {
                val json = it.getOrThrow()
                // The PaymentRequest is built from the response's "payment" object and stored
                // before it is sent. This lets onBuySuccessWithTransaction match the transaction
                // that results.
                pendingPayment = PaymentRequest.fromJson(json?.getJsonObjectOrNull("payment"))
                pendingPayment?.send()
            }
        })
    }

    /**
     * On success, the pro views are refreshed through fetchUserInfo.
     */
    private fun requestTrial() {
        LoadingDialog.show(this)
        subscribeIoMainResult(MidasProRepository.requestTrialVersion(), {
            LoadingDialog.dismiss(this)
            it.exceptionOrNull()?.let { error -> showError(error, supportFragmentManager) }
            if (it.isSuccess) {
                fetchUserInfo()
            }
        })
    }

    /**
     * Calls setDeviceId, then redraws the pro views from UserInfo.current on success. No loading
     * dialog is shown for this request.
     */
    private fun fetchUserInfo() {
        subscribeIoMainResult(MidasProRepository.setDeviceId(), {
            it.exceptionOrNull()?.let { error -> showError(error, supportFragmentManager) }
            if (it.isSuccess) {
                updateProView()
            }
        })
    }

    /**
     * On success, the user is refreshed only when the success dialog is dismissed, not when it
     * appears.
     */
    private fun submitProAccountChange(email: String) {
        LoadingDialog.show(this)
        subscribeIoMainResult(MidasProRepository.changeEmail(email), {
            LoadingDialog.dismiss(this)
            it.exceptionOrNull()?.let { error -> showError(error, supportFragmentManager) }
            if (it.isSuccess) {
                AlertDialogFragment.Builder(supportFragmentManager)
                    .setType(DialogType.SUCCESS)
                    .setTitle(getString(R.string.txt_success))
                    .setOnDismissListener { UserInfo.current?.refreshUser() }
                    .build()
            }
        })
    }

    /**
     * The email must be non-empty and pass AppUtils.isValidEmail. The change then needs two steps:
     * the confirmation button, then a correct PIN. Cancel, or a failed PIN, sends nothing.
     */
    private fun changeEmail() {
        val email = findViewById<EditText>(ViewIds.edtEmail)?.text.toString()
        if (email.isNotEmpty() && AppUtils.isValidEmail(email)) {
            AlertDialogFragment.Builder(supportFragmentManager)
                .setType(DialogType.WARNING)
                .setTitle(getString(R.string.change_pro_account) + " " + email + "?")
                .addButton(getString(R.string.txt_transfer)) {
                    PinDialog.show(this) { ok ->
                        if (ok) {
                            submitProAccountChange(email)
                        }
                    }
                }
                .addButton(getString(R.string.btn_cancel))
                .build()
        } else {
            ToastHelper.showMessage(getString(R.string.error_mail_invalid))
        }
    }

    /**
     * A transaction completes the purchase only if all four of these match the pending payment:
     * recipient address, amount, a chain listed in its networks, and the token symbol.
     */
    @Subscribe
    fun onBuySuccessWithTransaction(tx: Transaction) {
        pendingPayment?.let {
            if (tx.to == it.address && tx.amount == it.amount
                && it.networks.contains(CoinType.valueOf(tx.token.chain))
                && it.symbol == tx.token.symbol
            ) {
                // Cleared before the refresh so that a repeated event for the same payment finds
                // nothing pending and does not refresh again.
                pendingPayment = null
                fetchUserInfo()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registerEventBus()
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterEventBus()
    }

    override fun getLayoutId(): Int {
        // The layout depends on AppFlags.isProUser(), so some views exist in only one layout. That
        // is why those lookups use ?. elsewhere.
        return if (AppFlags.isProUser()) R.layout.activity_pro_version_pro else R.layout.activity_pro_version
    }

    override fun initViews() {
        // Picks the pro foreground colour for the dark or light theme. The toolbar and the pro
        // panel share this colour.
        val colorFg = getColor(if (AppFlags.isDarkThemeSelected()) R.color.dark_foreground_pro else R.color.light_foreground_pro);
        findViewById<RelativeLayout>(ViewIds.rlToolbar).setBackgroundColor(colorFg)
        findViewById<AppCompatImageView>(ViewIds.ivBack)?.setColorFilter(getThemeColor(this, R.attr.secondary_text_color))
        findViewById<RelativeLayout>(ViewIds.rlProPanel).setBackgroundColor(colorFg)
        findViewById<RecyclerView>(ViewIds.rvProPrices).adapter = adapter
        findViewById<Button>(ViewIds.btnBuy).setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.llTrial).setOnClickListener(this)
        findViewById<TextView>(ViewIds.btnChangeEmail)?.setOnClickListener(this)
        loadProList()
        updateProView()
    }

    /**
     * Handles the three views given this listener in initViews.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.llTrial -> requestTrial()
            R.id.btnBuy -> buyPro()
            R.id.btnChangeEmail -> changeEmail()
        }
    }

    override fun isAdsEnabled(): Boolean {
        return false
    }
}
