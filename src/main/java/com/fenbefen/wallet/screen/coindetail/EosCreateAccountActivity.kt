/*
 * Lets the user enter an EOS account name, checks it as they type and then asks the API whether it
 * already exists. When the name is free, it builds a payment request whose address is the creator
 * account, whose amount is the total creation cost and whose memo is the new account's permission.
 * The request is then shown as a QR code and as text. The check handler stores that request in
 * accountInfo, and the copy buttons read it from there, so they do nothing until a check has
 * reached the free-name path.
 */
package com.fenbefen.wallet.screen.coindetail

import android.content.Context
import android.content.Intent
import android.view.View
import app.bnb.api.EosApi
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BackButtonActivity
import com.fenbefen.wallet.model.crypto.Token
import app.config.AppFlags
import app.approve.AlertDialogFragment
import app.approve.DialogType
import app.approve.LoadingDialog
import app.extensions.addFocusAwareChangeListener
import app.extensions.hide
import app.extensions.show
import app.extensions.showError
import kotlinx.android.synthetic.main.activity_eos_create_account.*
import midas.chain.eos.EOSChannel
import app.eos.EosChainConfig
import wallet.model.PaymentRequest
import qrcode.QrCodeRenderer
import app.settings.ActivityTracker
import app.settings.ClipboardHelper
import app.settings.ToastHelper
import app.wallet.EosWallet

class EosCreateAccountActivity : BackButtonActivity() {
    //region properties
    private val eosApi by lazy { EosApi(EosWallet.privateKey) }
    //endregion

    private val eosChannel = EOSChannel(EosChainConfig())
    var accountInfo: PaymentRequest? = null

    /**
     * Pro users get a separate layout, and the other views here must exist in both layouts.
     */
    public override fun getLayoutId(): Int {
        if (AppFlags.isProUser()) {
            return R.layout.activity_eos_create_account_pro
        }
        return R.layout.activity_eos_create_account
    }

    public override fun initViews() {
        // On each text change, the Check button is enabled only for names that eosChannel accepts,
        // and tvError is shown for every other name.
        edtAccount.addFocusAwareChangeListener(false) { view ->
            val account = view.getText().toString()
            val isValidAccount = this.eosChannel.verifyAddress(account)
            btnCheck.setEnabled(isValidAccount)
            tvError.setVisibility(if(isValidAccount)View.GONE else View.VISIBLE)
        }

        btnCheck.setOnClickListener { view ->
            ActivityTracker.hideKeyboard(edtAccount)
            val account = edtAccount.getText().toString()
            // The loading dialog stays up across the async lookup and is dismissed in both
            // branches of the callback.
            LoadingDialog.obtain(this).show()

            eosApi.isAccountExist(account) { exist, error ->
                error?.showError(supportFragmentManager)
                // exist is a nullable Boolean, so only true counts as taken, while both false and
                // null take the creation path.
                if(exist == true) {
                    LoadingDialog.dismiss(this)
                    AlertDialogFragment.Builder(supportFragmentManager)
                            .setType(DialogType.ERROR)
                            .setMessage(getString(R.string.eos_error_account_exist))
                            .build()

                    // Hides the result panel left from any earlier check.
                    ll_result.hide()
                }else {
                    // The !! throws if no EOS token is registered.
                    val token = Token.findBySymbolAndChain("EOS")!!
                    val creatorAccount = eosApi.getCreateAccountAction()
                    // The request pays the creator account returned by getCreateAccountAction, not
                    // the name the user typed.
                    val eosAccountInfo = PaymentRequest(token, creatorAccount)
                    // stripTrailingZeros drops padding, so 1.5000 becomes 1.5.
                    val totalCost = eosApi.getTotalCost().toBigDecimal().stripTrailingZeros()
                    val permission = eosApi.getPermission(account)
                    eosAccountInfo.amount = totalCost
                    eosAccountInfo.memo = permission
                    // Stored here so the copy handlers and the QR rendering below can reach it.
                    this.accountInfo = eosAccountInfo

                    ll_result.show()
                    LoadingDialog.dismiss(this)

                    // The QR code encodes the request's string form.
                    QrCodeRenderer.render(this, this.accountInfo.toString(), ivQrCode)

                    AlertDialogFragment.Builder(supportFragmentManager)
                            .setType(DialogType.SUCCESS)
                            .setMessage(getString(R.string.eos_alert_account_not_exist))
                            .build()

                    tvAccountName.setText(eosAccountInfo.address)
                    tvAccountTag.setText(eosAccountInfo.memo)
                    // toPlainString avoids the exponent that stripTrailingZeros can produce: a
                    // cost of 10 strips to 1E+1 but prints as "10".
                    tvNote.setText(getString(R.string.eos_note_send, eosAccountInfo.amount.toPlainString()
                            , eosAccountInfo.address, eosAccountInfo.memo))
                }
            }
        }

        ivCopyAccount.setOnClickListener { view ->
            val address = accountInfo?.address ?: return@setOnClickListener
            ClipboardHelper.copyToClipboard("EOS", address)
            val message = getString(R.string.msg_copy_alert, getString(R.string.txt_account))
            ToastHelper.showMessage(message)
        }

        ivCopyTag.setOnClickListener { view ->
            val memo = accountInfo?.memo ?: return@setOnClickListener
            ClipboardHelper.copyToClipboard("EOS", memo)
            val message = getString(R.string.msg_copy_alert, getString(R.string.txt_tag))
            ToastHelper.showMessage(message)
        }
    }

    companion object {
        //start
        fun start(context: Context) {
            val newIntent = Intent(context, EosCreateAccountActivity::class.java)
            context.startActivity(newIntent)
        }
    }
}
