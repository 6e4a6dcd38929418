/*
 * Presents a lucky-wheel dialog where the user can redeem someone else's invite code, buy spins
 * paid in MCASH, or share their own invite code. initViews applies the theme background, shows the
 * user's invite code and requests a share link for it, writes the price label, hides the redeem
 * row when the user already has an invited code, and wires the clicks. Buying needs an MCASH
 * wallet address, and a successful purchase hands its JSON result to buyHandler from the caller.
 * Buy and redeem requests show a loading dialog first and dismiss it in their result callback.
 */
package app.luckywheel

import android.content.Intent
import android.graphics.Point
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import app.approve.AlertDialogFragment
import app.approve.LoadingDialog
import app.approve.DialogType
import app.config.AppFlags
import app.extensions.getStringOrDefault
import app.extensions.hide
import app.extensions.showError
import app.settings.ActivityTracker
import app.settings.ToastHelper
import app.setup.ViewIds
import app.wallet.NetworkWallet
import com.google.gson.JsonObject
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseCoroutineFragment
import com.fenbefen.wallet.model.lucky.LuckyUser
import com.fenbefen.wallet.screen.luckywheel.LuckyWheelFragment
import com.fenbefen.wallet.screen.qrcode.PreviewQrCodeActivity
import com.fenbefen.wallet.service.luckywheel.LuckyApi
import com.fenbefen.wallet.view.customviews.GradientTextView

class LuckyInviteDialog(
        private val user: LuckyUser,
        private val turnPrice: Int,
        val buyHandler: (payment: JsonObject) -> Unit
) : BaseCoroutineFragment() {

    private fun onRedeemClicked(view: View) {
        redeemCode()
    }

    private fun onBuyTurnsClicked(view: View) {
        // An empty address means no MCASH wallet, so this dialog closes and the wallet-creation
        // flow opens instead of a purchase.
        if (NetworkWallet.walletFor("MCASH").address.isEmpty()) {
            dismiss()
            return NetworkWallet.walletFor("MCASH")
                    .showCreateWallet(parentFragmentManager)
        }
        val amount = requireView().findViewById<EditText>(ViewIds.etAmount).text.toString()
        // The amount must parse as a positive Int: "12" buys, while "0", "-3", "12.5", "abc" or a
        // number beyond Int range (toIntOrNull gives null, then 0) go to the else branch. The text
        // is passed to buySpin unchanged.
        if (amount.isNotEmpty() && (amount.toIntOrNull() ?: 0) > 0) {
            context?.let { LoadingDialog.show(it) }
            subscribeResult(LuckyApi.buySpin(amount)) { result ->
                context?.let { LoadingDialog.dismiss(it) }
                // A Result is either success or failure, so only one of these two lines acts, and
                // the dialog closes in both cases.
                if (result.isSuccess) buyHandler(result.getOrThrow())
                // Errors go to parentFragmentManager because this dialog is dismissed on the next
                // line.
                result.exceptionOrNull()?.let { error -> showError(error, parentFragmentManager) }
                dismiss()
            }
        } else {
            // An invalid amount closes the dialog before the toast appears.
            dismiss()
            ToastHelper.showStringResource(R.string.msg_invalid_amount)
        }
    }

    private fun onCloseClicked(view: View) {
        dismiss()
    }

    private fun onAmountBoxClicked(view: View) {
        ActivityTracker.showKeyboard(requireView().findViewById<EditText>(ViewIds.etAmount))
    }

    private fun redeemCode() {
        context?.let { LoadingDialog.show(it) }
        // The typed invite code is sent as is, even when empty, and is not checked here.
        subscribeResult(LuckyApi.addInvitedCode(requireView().findViewById<EditText>(ViewIds.etInviteCode).text.toString())) { result ->
            if (result.isSuccess) {
                val data = result.getOrThrow()
                context?.let { LoadingDialog.dismiss(it) }
                (parentFragment as? LuckyWheelFragment)?.refreshUser()
                // The server can report a failure inside a successful response by setting
                // "message" to "error", and "data" holds the text shown in both cases.
                val type = if (getStringOrDefault(data, "message") == "error") {
                    DialogType.ERROR
                } else {
                    DialogType.SUCCESS
                }
                AlertDialogFragment.Builder(childFragmentManager)
                        .setType(type)
                        .setMessage(getStringOrDefault(data, "data"))
                        .setOnDismissListener {
                            // dismiss is called only when the dismissed alert was a success.
                            if (type == DialogType.SUCCESS) dismiss()
                        }
                        .build()
            }
            // Failures show on childFragmentManager and leave this dialog open, unlike the buy
            // path.
            result.exceptionOrNull()?.let { error ->
                context?.let { LoadingDialog.dismiss(it) }
                showError(error, childFragmentManager)
            }
        }
    }

    override fun onStart() {
        // The width is truncated to whole pixels: a 1080 px display gives 918, and 1081 px gives
        // 918.85, which becomes 918.
        val window = dialog?.window!!
        val size = Point()
        window.windowManager.defaultDisplay.getSize(size)
        // The dialog takes 85% of the screen width
        val width = (size.x * 0.85).toInt()
        window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
        window.setGravity(Gravity.CENTER)
        // Both a back press and a touch outside close this dialog, unlike the prize dialogs.
        setCancelableOnTouchOutside(true)
        setCancelable(true)
        super.onStart()
    }

    override fun getLayoutId(): Int {
        // The pro and standard layouts must both contain every view id that initViews looks up.
        return if (AppFlags.isProUser()) R.layout.layout_invite_luckywheel_pro else R.layout.layout_invite_luckywheel
    }

    override fun initViews() {
        val isProUser = AppFlags.isProUser()
        // Pro and theme together select one of four cases, but the light theme uses the same
        // drawable for pro and standard users.
        if (isProUser) {
            if (AppFlags.isDarkThemeSelected()) {
                requireView().findViewById<LinearLayout>(ViewIds.layoutAmountBox)
                        .setBackgroundResource(R.drawable.bg_box_prize_dark)
            } else {
                requireView().findViewById<LinearLayout>(ViewIds.layoutAmountBox)
                        .setBackgroundResource(R.drawable.bg_box_prize_light)
            }
        } else {
            if (AppFlags.isDarkThemeSelected()) {
                requireView().findViewById<LinearLayout>(ViewIds.layoutAmountBox)
                        .setBackgroundResource(R.drawable.bg_box_price)
            } else {
                requireView().findViewById<LinearLayout>(ViewIds.layoutAmountBox)
                        .setBackgroundResource(R.drawable.bg_box_prize_light)
            }
        }
        // A blank invite code counts as no invite code
        user.getInviteCode()?.takeIf { it.isNotBlank() }?.let<String, Unit> { inviteCode ->
            requireView().findViewById<TextView>(ViewIds.tvInviteCode).text = inviteCode
            // The share and QR listeners are set only after the link arrives, so before that, or
            // after a failure, this code gives those icons no click action.
            subscribeResult(LuckyApi.createInviteLink(inviteCode)) { result ->
                result.exceptionOrNull()?.printStackTrace()
                if (result.isSuccess) {
                    val inviteLink = result.getOrThrow()
                    requireView().findViewById<ImageView>(ViewIds.ivShareInvite).setOnClickListener {
                        val intent = Intent(Intent.ACTION_SEND)
                        intent.type = "text/plain"
                        intent.putExtra(Intent.EXTRA_TEXT, inviteLink)
                        startActivity(Intent.createChooser(intent, getString(R.string.invite_luckywheel)))
                        dismiss()
                    }
                    requireView().findViewById<ImageView>(ViewIds.ivInviteQrCode).setOnClickListener {
                        PreviewQrCodeActivity.start(requireActivity(), inviteLink)
                        dismiss()
                    }
                }
            }
        } ?: run {
            // The view two levels above the code text is hidden, not the text itself, and nothing
            // is hidden when that parent is not a View.
            requireView().findViewById<TextView>(ViewIds.tvInviteCode).parent.parent.let {
                (it as? View)?.hide()
            }
        }
        // With a turnPrice of 5, the label is the invite text followed by " (5 MCASH/" and the
        // turn word and ")".
        requireView().findViewById<GradientTextView>(ViewIds.tvInviteOrBuy).text =
                getString(R.string.invite_luckywheel_or_buy) +
                        " (${turnPrice} MCASH/${getString(R.string.txt_turn)})"
        // A user who has already entered someone's code cannot redeem another, while null or empty
        // keeps the row visible.
        if (!user.getInvitedCode().isNullOrEmpty()) {
            requireView().findViewById<LinearLayout>(ViewIds.layoutRedeemCode).visibility = View.GONE
        }
        requireView().findViewById<Button>(ViewIds.btnRedeemCode).setOnClickListener { onRedeemClicked(it) }
        requireView().findViewById<Button>(ViewIds.btnBuyTurn).setOnClickListener { onBuyTurnsClicked(it) }
        requireView().findViewById<AppCompatImageView>(ViewIds.ivCloseInvite).setOnClickListener { onCloseClicked(it) }
        requireView().findViewById<LinearLayout>(ViewIds.layoutAmountBox).setOnClickListener { onAmountBoxClicked(it) }
    }
}
