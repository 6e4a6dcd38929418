/*
 * Runs the two-factor screen. It shows a freshly generated secret, lets the user copy it or hand
 * it to an authenticator app through an otpauth link, and submits the secret with a typed code to
 * AccountService. Whether the request enables or disables two-factor is fixed by AppFlags when the
 * activity is created, and the title, description and enable section are chosen from that same
 * value. A true result updates UserInfo.current and shows a success dialog that closes the
 * activity on dismiss.
 */
package com.fenbefen.wallet.screen.home.setting.security

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import app.account.AccountService
import app.approve.AlertDialogFragment
import app.approve.DialogType
import app.approve.LoadingDialog
import app.config.AppFlags
import app.extensions.afterTextChanged
import app.extensions.getCapitalizedString
import app.extensions.hide
import app.extensions.show
import app.extensions.showError
import app.midas.api.subscribeIoMainResult
import app.settings.AppUtils
import app.settings.ClipboardHelper
import app.settings.ToastHelper
import app.setup.ViewIds
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseActivity
import java.security.SecureRandom
import kotlin.random.asKotlinRandom
import wallet.model.UserInfo

class SecurityTwoFaActivity : BaseActivity(), View.OnClickListener {

    /**
     * Read once at construction, so later changes in AppFlags are not seen until the activity is
     * recreated; submitTwofa requests the opposite of this value.
     */
    private val twofaEnabled: Boolean = AppFlags.isTwoFaEnabled()

    override fun getLayoutId(): Int {
        return if (AppFlags.isProUser()) R.layout.activity_twofa_pro else R.layout.activity_twofa
    }

    override fun initViews() {
        if (twofaEnabled) {
            findViewById<TextView>(ViewIds.tvTwofaTitle).text = getString(R.string.disable_twofa)
        } else {
            findViewById<TextView>(ViewIds.tvTwofaTitle).text = getString(R.string.enable_twofa)
        }

        if (twofaEnabled) {
            findViewById<TextView>(ViewIds.tvTwofaDescriptionDisable).show()

        } else {
            findViewById<TextView>(ViewIds.tvTwofaDescriptionDisable).hide()
        }
        if(twofaEnabled){
            findViewById<LinearLayout>(ViewIds.llEnable).hide()
        }
        else{
            findViewById<LinearLayout>(ViewIds.llEnable).show()
        }
        // A new secret is made each time initViews runs, and the one displayed here is the one
        // submitTwofa reads and submits.
        findViewById<TextView>(ViewIds.tvSecretKey).text = generateSecret()
        findViewById<TextView>(ViewIds.tvCopyKey).setOnClickListener(this)
        findViewById<TextView>(ViewIds.tvPasteTwofa).setOnClickListener(this)
        findViewById<AppCompatImageView>(ViewIds.btnBack).setOnClickListener(this)
        findViewById<TextView>(ViewIds.tvTwofa).setOnClickListener(this)
        findViewById<Button>(ViewIds.btnConfirm).setOnClickListener(this)
        // Enables Confirm only while the code field holds text, rechecked after every edit.
        findViewById<EditText>(ViewIds.etTwofa).afterTextChanged {
            findViewById<Button>(ViewIds.btnConfirm).isEnabled = findViewById<EditText>(ViewIds.etTwofa).text.isNotEmpty()
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.tvCopyKey -> {
                ClipboardHelper.copyToClipboard(
                    "Twofa",
                    findViewById<TextView>(ViewIds.tvSecretKey).text.toString(),
                )
                ToastHelper.showMessage(
                    getCapitalizedString(
                        R.string.msg_copy_alert,
                        getString(R.string.txt_code),
                    ),
                )
            }

            R.id.tvTwofa -> {
                try {
                    // Builds a totp otpauth URI from the signed-in user's email and the displayed
                    // secret, for any app that handles it.
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("otpauth://totp/ExampleWallet:${UserInfo.current?.email}?secret=${findViewById<TextView>(ViewIds.tvSecretKey).text}"),
                        ),
                    )
                } catch (e: ActivityNotFoundException) {
                    // When no app handles the link, falls back to opening a specific app by its
                    // package name.
                    AppUtils.openApp(this, "com.google.android.apps.authenticator2")
                }
            }

            R.id.tvPasteTwofa -> {
                val text = ClipboardHelper.readClipboard()
                // A null clipboard read leaves the field as it was.
                if (text != null) findViewById<EditText>(ViewIds.etTwofa).setText(text)
            }

            R.id.btnBack -> {
                finish()
            }

            R.id.btnConfirm -> {
                submitTwofa()
            }
        }
    }

    private fun submitTwofa() {
        val secretKey = findViewById<TextView>(ViewIds.tvSecretKey).text.toString()
        val twofaCode = findViewById<EditText>(ViewIds.etTwofa).text.toString()

        LoadingDialog.show(this)
        // The enable argument is the inverse of the state at creation: an enabled account is asked
        // to disable, and a disabled one to enable.
        AccountService.enableTwoFactor(
            secretKey = secretKey,
            twoFaCode = twofaCode,
            enable = !twofaEnabled,
        )
            .subscribeIoMainResult {
                // Only an explicit true counts as success. A false result shows neither the
                // success dialog nor an error; it only closes the loading dialog.
                if (it.getOrNull() == true) {
                    UserInfo.current?.apply { twoFaEnabled = !twofaEnabled }
                    AlertDialogFragment.Builder(supportFragmentManager)
                        .setType(DialogType.SUCCESS)
                        .setTitle(findViewById<TextView>(ViewIds.tvTwofaTitle).text.toString())
                        .setMessage(this@SecurityTwoFaActivity.getString(R.string.txt_success))
                        .setOnDismissListener { finish() }
                        .build()
                }
                it.exceptionOrNull()?.showError(supportFragmentManager)
                // Reached on every outcome, so the loading dialog closes after success, a false
                // result or an error.
                LoadingDialog.dismiss(this)
            }
    }

    private fun generateSecret(): String {
        // SecureRandom is adapted to Kotlin's Random so that String.random can draw from it.
        val random = SecureRandom().asKotlinRandom()
        // The range 0..15 gives 16 characters, each drawn from 32 symbols (5 bits), so the secret
        // carries 16 × 5 = 80 bits of randomness.
        return (0..15)
            .map { "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".random(random) }
            .joinToString(separator = "")
    }

    companion object
}
