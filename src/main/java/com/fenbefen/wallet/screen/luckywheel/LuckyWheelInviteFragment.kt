/*
 * Runs the lucky-wheel invite screen. It fills its texts from the shared view model and lets the
 * user share the invite link or show it as a QR code, submit another user's invite code, and buy
 * spins with MCASH. Buying has two stages: the server quotes an amount, wallet, memo and bonus, a
 * sign-confirm dialog shows them, and TransferDialogListener sends the token once the user
 * confirms. A loading dialog opens before a code submission or a spin purchase and is closed in
 * the result callbacks or when the confirm dialog is dismissed. initViews stores luckyUser, which
 * requestInviteLink reads later.
 */
package com.fenbefen.wallet.screen.luckywheel

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.midas.api.subscribeIoMainResult
import app.chain2.ChainConfig
import com.google.android.gms.ads.AdView
import com.google.gson.JsonObject
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.model.Transaction
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.model.lucky.LuckyUser
import com.fenbefen.wallet.screen.qrcode.PreviewQrCodeActivity
import com.fenbefen.wallet.service.luckywheel.LuckyApi
import com.fenbefen.wallet.view.customviews.GradientTextView
import app.config.AppFlags
import app.approve.AlertDialogFragment
import app.approve.ConfirmCallback
import app.approve.DialogType
import app.approve.SignConfirmDialog
import app.extensions.getIntOrDefault
import app.extensions.getStringOrDefault
import app.extensions.hide
import app.extensions.optBigDecimal
import app.extensions.showError
import java.math.BigInteger
import app.approve.LoadingDialog
import midas.network.ChainCode
import app.setup.ViewIds
import app.settings.ActivityTracker
import app.settings.ToastHelper
import app.wallet.McashWallet
import app.wallet.NetworkWallet

class LuckyWheelInviteFragment : LuckyWheelBaseFragment() {
    private val mcashToken = ChainConfig.chainServices.getChainService(ChainCode.MCASH)
    /**
     * Stays null until initViews runs; while it is null, invite-link requests return without doing
     * anything.
     */
    private var luckyUser: LuckyUser? = null

    /**
     * Both layouts are searched with the same ViewIds in initViews, so each id used there has to
     * exist in whichever layout is inflated.
     */
    override fun getLayoutId(): Int = if (AppFlags.isProUser()) R.layout.fragment_luckywheel_invite_pro else R.layout.fragment_luckywheel_invite

    /**
     * Needs the fragment's view to exist (view!!). It reads user, price and bonus from viewModel
     * once and does not update them afterwards.
     */
    override fun initViews() {
        luckyUser = viewModel.user
        val costSpin = viewModel.price
        val bonusSpin = viewModel.bonus
        view!!.findViewById<TextView>(ViewIds.tvInviteContent).text = getString(R.string.invite_luckywheel_content, bonusSpin)
        // String.replace is case-sensitive and replaces every match, so only the capitalised
        // "Spins" changes and a lowercase "spins" stays as it is.
        if (bonusSpin == 1) {
            // Singular wording for a single bonus spin
            val content = view!!.findViewById<TextView>(ViewIds.tvInviteContent).text.toString()
            view!!.findViewById<TextView>(ViewIds.tvInviteContent).text = content.replace("Spins", "Spin")
        }
        // When luckyUser is null the safe call gives null, isNullOrEmpty is true and the negation
        // is false, so the code-entry section stays visible.
        if (!luckyUser?.getInvitedCode().isNullOrEmpty()) {
            // An invited code was already entered, so the input is hidden
            view!!.findViewById<LinearLayout>(ViewIds.llSendCode).visibility = View.GONE
        }

        // For example, a price of 5 shows as "(5 MCASH/spin)".
        view!!.findViewById<GradientTextView>(ViewIds.tvSpinCost).text = "($costSpin MCASH/spin)"
        val inbivteCode = luckyUser?.getInviteCode()
        // A null or blank code hides the grandparent of the code text view, which is the whole
        // row. The safe cast turns this into a no-op if that parent is not a View.
        if (!inbivteCode.isNullOrBlank()) {
            view!!.findViewById<TextView>(ViewIds.tvInviteCode).text = inbivteCode

        } else {
            (view!!.findViewById<TextView>(ViewIds.tvInviteCode).parent.parent as? View)?.hide()

        }
        view!!.findViewById<ImageView>(ViewIds.ivClose).setOnClickListener(::onCloseClicked)
        view!!.findViewById<ImageView>(ViewIds.ivShareLink).setOnClickListener(::onShareLinkClicked)
        view!!.findViewById<Button>(ViewIds.btnBuySpin).setOnClickListener(::onSendClicked)
        view!!.findViewById<ImageView>(ViewIds.ivQrCode).setOnClickListener(::onQrCodeClicked)
        view!!.findViewById<Button>(ViewIds.btnSubmitCode).setOnClickListener(::onSubmitCodeClicked)
        // The amount row and the outer container both clear etAmount through the same helper.
        view!!.findViewById<LinearLayout>(ViewIds.llAmountInput).setOnClickListener(::onClearAmountPressed)
        view!!.findViewById<LinearLayout>(ViewIds.llContainer).setOnClickListener(::onClearAmountTapped)

        loadAd(view?.findViewById<AdView>(ViewIds.adView))

    }

    private fun onCloseClicked(view: View) {
        finish()
    }

    private fun onShareLinkClicked(view: View) {
        // Handle share link click
        requestInviteLink(false)
    }

    private fun onSendClicked(view: View) {
        // Handle send button click
        sendAmount()
    }

    private fun onQrCodeClicked(view: View) {
        // Handle QR code button click
        requestInviteLink(true)
    }

    private fun onSubmitCodeClicked(view: View) {
        submitInviteCode()
    }

    private fun onClearAmountPressed(view: View) {
        ActivityTracker.clearText(this.view!!.findViewById(ViewIds.etAmount))
    }

    private fun onClearAmountTapped(view: View) {
        ActivityTracker.clearText(this.view!!.findViewById(ViewIds.etAmount))
    }

    /**
     * The result is either a QR preview activity or a share chooser. On failure the error is shown
     * and the success branch is skipped, because isSuccess is false.
     */
    private fun requestInviteLink(isQrcode: Boolean) {
        val code = luckyUser?.getInviteCode() ?: return
        code.let {
            subscribeIoMainResult(LuckyApi.createInviteLink(it)) { response ->
                response.exceptionOrNull()?.let { showError(it, childFragmentManager) }
                if (response.isSuccess) {
                    val link = response.getOrNull() as String
                    if (isQrcode) {
                        this.activity?.let { PreviewQrCodeActivity.start(it, link) }
                    } else shareText(link)
                }
            }
        }
    }

    /**
     * The code is sent exactly as typed, with no trimming and no empty check.
     */
    private fun submitInviteCode() {
        context?.let { LoadingDialog.show(it) }
        subscribeIoMainResult(LuckyApi.addInvitedCode(view!!.findViewById<EditText>(ViewIds.etInviteCode).text.toString())) { response ->
            if (response.isSuccess) {
                val result = response.getOrNull() as JsonObject
                context?.let { LoadingDialog.dismiss(it) }
                val fragment = parentFragment as? LuckyWheelFragment
                // The user is refreshed only when the parent is a LuckyWheelFragment, and this
                // happens whether the server reports success or error.
                fragment?.refreshUser()
                // A "message" of "error" gives an ERROR dialog and anything else gives SUCCESS.
                // The dialog text comes from "data".
                var type = if (result.getStringOrDefault("message") == "error") DialogType.ERROR else DialogType.SUCCESS
                AlertDialogFragment.Builder(childFragmentManager)
                    .setType(type)
                    .setMessage(result.getStringOrDefault("data"))
                    .setOnDismissListener {
                        // The entry section is hidden only after a success, so after an error the
                        // user can try again.
                        view?.findViewById<View>(ViewIds.llSendCode)!!.visibility =
                            if (type == DialogType.SUCCESS) View.GONE else View.VISIBLE
                    }
                    .build()
            }
            // On failure the loading dialog is closed here. On success it was already closed
            // above.
            response.exceptionOrNull()?.let {
                context?.let { ctx -> LoadingDialog.dismiss(ctx) }
                showError(it, childFragmentManager)
            }
        }
    }


    private fun shareText(text: String) {

        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
        }
        startActivity(
            Intent.createChooser(
                shareIntent,
                getString(R.string.invite_luckywheel)
            )
        )
    }

    /**
     * If there is no MCASH address, the amount is cleared and the create-wallet flow opens before
     * any request is made.
     */
    private fun sendAmount() {
        if (NetworkWallet.walletFor("MCASH").address.isEmpty()) {
            ActivityTracker.clearText(view!!.findViewById(ViewIds.etAmount))
            NetworkWallet.walletFor("MCASH").showCreateWallet(childFragmentManager)
            return
        }
        val text = view!!.findViewById<EditText>(ViewIds.etAmount).text.toString()
        // The amount must parse as a positive Int: "3" passes, while "0", "-2", "1.5", "abc" and
        // values outside Int range (which parse to null, then 0) all lead to the invalid-amount
        // toast.
        if (text.isNotEmpty() && (text.toIntOrNull() ?: 0) > 0) {
            context?.let { LoadingDialog.obtain(it).show() }
            // On success the loading dialog stays open. TransferDialogListener closes it after
            // sending or when the confirm dialog is dismissed.
            subscribeIoMainResult(LuckyApi.buySpin(text)) { response ->
                if (response.isSuccess) {
                    val result = response.getOrNull() as JsonObject
                    showSendConfirmDialog(
                        result.optBigDecimal("amount").toPlainString(),
                        result.getStringOrDefault("wallet"),
                        result.getStringOrDefault("memo"),
                        result.getIntOrDefault("bonus")
                    )
                }
                response.exceptionOrNull()?.let {
                    context?.let { LoadingDialog.dismiss(it) }
                }
            }

        } else {
            ToastHelper.showStringResource(R.string.msg_invalid_amount)
        }
    }


    private fun showSendConfirmDialog(amount: String, receiver: String, memo: String, bonus: Int) {
        // A bonus of 0 uses the plain sending title. A bonus of 1 uses the bonus text with "spins"
        // made singular, and any other value, including a negative one, is used as formatted, so a
        // bonus of 3 keeps "spins".
        var txtTitle = when (bonus) {
            0 -> {
                getString(R.string.title_sending_assets_from_your_wallet)
            }

            1 -> {
                getString(
                    R.string.luckywheel_get_bonus_buy_spin,
                    bonus
                ).replace("spins", "spin")
            }

            else -> {
                getString(R.string.luckywheel_get_bonus_buy_spin, bonus)
            }
        }
        SignConfirmDialog.Builder(childFragmentManager)
            .setTitle(txtTitle)
            .setAmount(amount, "MCASH")
            .setReceiver(receiver)
            .setMemo(memo)
            .setCallback(TransferDialogListener(receiver, amount, memo, this@LuckyWheelInviteFragment))
            .build()
    }


    /**
     * Holds the server's quote and a reference to the fragment, and checks isAdded before touching
     * the fragment's UI from async results.
     */
    class TransferDialogListener(val receiver: String, val amount: String, val memo: String, val fragment: LuckyWheelInviteFragment) : ConfirmCallback {

        override fun onConfirm() {
            // If no MCASH token is found, confirming does nothing further.
            val token = Token.findBySymbolAndChain("MCASH") ?: return
            // Handle confirm action
            val value = token.convertToWei(amount).toBigInteger()
            val nonce = BigInteger.valueOf(0)

            // The memo travels in the extra-parameters map under the key "memo".
            subscribeIoMainResult(McashWallet.sendToken(token, receiver, value, nonce, hashMapOf<String, Any>("memo" to memo))) { response ->
                fragment.context?.let { LoadingDialog.dismiss(it) }
                // A failure is shown only while the fragment is still attached, and the callback
                // ends there either way.
                response.exceptionOrNull()?.let {
                    if (fragment.isAdded) showError(it, fragment.childFragmentManager)
                    return@subscribeIoMainResult
                }
                if (response.isSuccess) {
                    val hash = response.getOrNull() as String
                    // The outgoing transaction is recorded before the isAdded check, so it is
                    // saved even if the screen has already gone.
                    Transaction.createOutgoing(
                        hash,
                        token,
                        amount.toBigDecimal(),
                        receiver
                    )
                    if (!fragment.isAdded) return@subscribeIoMainResult
                    // Dismissing the success dialog closes the screen.
                    AlertDialogFragment.Builder(fragment.childFragmentManager)
                        .setType(DialogType.SUCCESS)
                        .setTitle(fragment.getString(R.string.txt_success))
                        .setMessage(fragment.getString(R.string.txt_transaction_successful))
                        .setOnDismissListener { fragment.finish() }
                        .build()
                }

            }

        }

        override fun onDismiss() {
            // Closes the loading dialog when the confirm dialog is dismissed. context!! throws if
            // the fragment has already detached.
            LoadingDialog.dismiss(fragment.context!!)
        }
    }
}
