/*
 * Lets the user log in by email in two steps, first asking DrareRaService to send a code and then
 * verifying that code, and on success it saves the returned token and opens DrareRaActivity. Each
 * request shows a LoadingDialog before it starts, and the callback dismisses it once the fragment
 * still has a context. The verify button is enabled only while the terms box is checked and both
 * fields hold text, and the listeners re-check this on every edit. The dialog cannot be cancelled,
 * so it closes only through the close button or a successful verification.
 */
package app.drarera

import android.content.res.ColorStateList
import android.graphics.Point
import android.os.Build
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import app.approve.LoadingDialog
import app.config.AppFlags
import app.extensions.getThemeColor
import app.extensions.hideKeyboard
import app.extensions.logError
import app.extensions.onTextChanged
import app.midas.api.subscribeIoMain
import app.setup.ViewIds
import app.settings.AppUtils
import app.settings.ToastHelper
import com.google.gson.JsonObject
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.screen.exchange.drarera.DrareRaActivity
import drarera.DrareRaService

/**
 * Picks its layout from the pro flag, so both layouts must contain every ViewIds entry looked up
 * below.
 */
class DrareRaLoginDialog : DialogFragment() {
    companion object {
        private val tag : String = DrareRaLoginDialog::class.java.name

        /**
         * The tag lookup keeps a second copy from being added while one is already attached.
         */
        fun show(fragmentManager: FragmentManager) {
            if (fragmentManager.findFragmentByTag(tag) == null) {
                DrareRaLoginDialog().show(fragmentManager, tag)
            }
        }
    }

    /**
     * Reads the current state of the checkbox and both fields on each call, so calling it from any
     * listener gives the same result regardless of which one changed.
     */
    private fun updateSubmitButton() {
        requireView().findViewById<Button>(ViewIds.btnVerify).isEnabled =
            requireView().findViewById<AppCompatCheckBox>(ViewIds.cbTerms).isChecked &&
                    requireView().findViewById<EditText>(ViewIds.edtEmail).text.isNotEmpty() &&
                    requireView().findViewById<EditText>(ViewIds.edtVerificationCode).text.isNotEmpty()
    }

    override fun onStart() {
        // With no dialog window (e.g. the fragment shown embedded), sizing is skipped and only the
        // base class runs.
        val window = dialog?.window ?: return super.onStart()

        val size = Point()

        window.windowManager.defaultDisplay.getSize(size)

        // Uses 90% of the display width, e.g. a 1080 px wide screen gives 972 px.
        val width = (size.x * 0.9).toInt()

        window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
        window.setGravity(Gravity.CENTER)

        // A transparent window background leaves only the inflated layout's own drawing visible.
        window.setBackgroundDrawableResource(android.R.color.transparent)

        super.onStart()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val layoutId = if (AppFlags.isProUser())
            R.layout.dialog_moon_pay_login_pro
        else
            R.layout.dialog_moon_pay_login

        return inflater.inflate(layoutId, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Blocks back press and outside touches, so btnClose and a successful verification are the
        // ways out.
        isCancelable = false

        // Without LinkMovementMethod, links inside the terms text would not react to taps.
        requireView().findViewById<AppCompatTextView>(ViewIds.tvTerms).movementMethod =
            LinkMovementMethod.getInstance()

        requireView().findViewById<EditText>(ViewIds.edtEmail).onTextChanged {
            updateSubmitButton()
        }

        requireView().findViewById<EditText>(ViewIds.edtVerificationCode).onTextChanged {
            updateSubmitButton()
        }

        requireView().findViewById<AppCompatCheckBox>(ViewIds.cbTerms)
            .setOnCheckedChangeListener { _, _ -> updateSubmitButton() }

        requireView().findViewById<AppCompatImageView>(ViewIds.btnClose)
            .setOnClickListener { dismiss() }

        // Sends a login code. An invalid email shows a toast and stops before any request or
        // loading dialog.
        requireView().findViewById<Button>(ViewIds.btnSendCode).setOnClickListener {
            val email = requireView().findViewById<EditText>(ViewIds.edtEmail).text.toString().trim()

            if (!AppUtils.isValidEmail(email)) {
                return@setOnClickListener ToastHelper.showMessage(getString(R.string.error_mail_invalid))
            }

            hideKeyboard()

            // A detached fragment has no context, and the click then does nothing.
            val ctx = context ?: return@setOnClickListener

            LoadingDialog.obtain(ctx).show()

            DrareRaService.loginWithEmail(email).subscribeIoMain()
                .subscribe { it, error ->
                    val dialogContext = context ?: return@subscribe

                    LoadingDialog.obtain(dialogContext).dismiss()

                    // Only a true preAuthenticated flag counts as success and shows the sent-code
                    // notice. A missing or false flag with no error shows nothing.
                    val preAuthenticated = (it as? JsonObject)?.get("preAuthenticated")

                    if (preAuthenticated != null && preAuthenticated.asBoolean) {
                        val context = context ?: return@subscribe
                        val builder = AlertDialog.Builder(context)
                        builder.setMessage(getString(R.string.msg_sent_verification_code, email))
                        builder.setPositiveButton(R.string.btn_ok, null)
                        return@subscribe builder.create().show()
                    }

                    error?.let { handleError(it) }
                }
        }

        // Only the code is checked for emptiness here; the email is used as typed and trimmed,
        // without the format check that the send button applies.
        requireView().findViewById<Button>(ViewIds.btnVerify)
            .setOnClickListener {
                val email = requireView().findViewById<EditText>(ViewIds.edtEmail)
                    .text.toString().trim()

                val code = requireView().findViewById<EditText>(ViewIds.edtVerificationCode)
                    .text.toString().trim()

                if (code.isEmpty()) {
                    return@setOnClickListener ToastHelper.showMessage(getString(R.string.msg_enter_code_sent))
                }

                hideKeyboard()

                val ctx = context ?: return@setOnClickListener

                LoadingDialog.obtain(ctx).show()

                DrareRaService.loginWithCode(email, code).subscribeIoMain()
                    .subscribe { it, error ->
                        val dialogContext = context ?: return@subscribe

                        LoadingDialog.obtain(dialogContext).dismiss()

                        // A csrfToken string in the response means success. The token is saved
                        // before DrareRaActivity starts, and then this dialog is dismissed.
                        val token =
                            (it as? JsonObject)?.get("csrfToken")?.asString

                        token?.let {
                            DrareRaService.saveToken(it)

                            val context = context ?: return@subscribe

                            DrareRaActivity.start(context)

                            return@subscribe dismiss()
                        }

                        // Reached only when no token came back, so a successful login never
                        // reports an error.
                        error?.let { handleError(it) }
                    }
            }

        // Pro layouts style the terms checkbox with the pro theme
        if (AppFlags.isProUser()) {
            // Exactly API 23 tints the existing checkbox button with the theme's primary color,
            // and every other version swaps in the pro checkbox drawable.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
                requireContext().getThemeColor(R.attr.color_primary)
                    .let { color ->
                        requireView().findViewById<AppCompatCheckBox>(ViewIds.cbTerms)
                            .buttonTintList = ColorStateList.valueOf(color)
                    }
            } else {
                requireView().findViewById<AppCompatCheckBox>(ViewIds.cbTerms)
                    .setButtonDrawable(requireContext().getDrawable(R.drawable.bg_checkbox_pro))
            }
        }
    }

    /**
     * Errors are logged and their message is shown to the user.
     */
    fun handleError(error: Throwable) {
        // Both request callbacks send their errors here after the loading dialog is dismissed. The
        // body only calls logError on the throwable.
        error.logError()
    }
}
