/*
 * Renews one FIO address whose name and expiry time arrive as string extras from start. initViews
 * fills the address field and the expiry date field, then wires the close and renew buttons.
 * Renewing first shows FioApi's fee dialog and, once the dialog hands back a value, sends the
 * renewal with it. On success a dialog appears, and dismissing that dialog closes the screen and
 * posts RenewSuccessEvent on the default EventBus.
 */
package com.fenbefen.wallet.screen.fio

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.widget.AppCompatImageView
import app.approve.AlertDialogFragment
import app.approve.DialogType
import app.config.AppFlags
import app.config.DateFormats
import app.extensions.showError
import app.fio.FioApi
import app.midas.api.subscribeIoMainResult
import app.settings.DateUtils
import app.setup.ViewIds
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseActivity
import midas.shareView.chains.fio.EndPoint
import org.greenrobot.eventbus.EventBus

class FioRenewActivity : BaseActivity() {
    companion object {
        fun start(context: Context, fioAddress: String, fioTime: String) {
            context.startActivity(Intent(context, FioRenewActivity::class.java).apply {
                putExtra("ADDRESS", fioAddress)
                putExtra("TIME", fioTime)
            })
        }
    }

    private val address: String by lazy {
        // A missing extra becomes an empty string, which the fee dialog and the renew call then
        // receive as the address.
        intent.getStringExtra("ADDRESS") ?: ""
    }
    private val time: String by lazy {
        intent.getStringExtra("TIME") ?: ""
    }

    override fun getLayoutId(): Int {
        return if (AppFlags.isProUser()) R.layout.activity_fio_renew_pro else R.layout.activity_fio_renew
    }

    override fun initViews() {
        // When time is missing or does not match this pattern, the date field is left unfilled.
        DateUtils.parseDate(time, "yyyy-MM-dd'T'HH:mm:ss")?.apply {
            findViewById<EditText>(ViewIds.timeEdit).setText(DateUtils.formatDate(this, DateFormats.instance.dateFormat))
        }
        findViewById<EditText>(ViewIds.addressEdit).setText(address)

        findViewById<AppCompatImageView>(ViewIds.closeButton).setOnClickListener(::onCloseClicked)
        findViewById<Button>(ViewIds.renewButton).setOnClickListener(::onRenewClicked)
    }

    private fun onCloseClicked(v: View) {
        finish()
    }

    private fun onRenewClicked(v: View) {
        renew()
    }

    private fun renew() {
        FioApi.showFeeDialog(this, address, EndPoint.RenewFioAddress) {
            FioApi.renewFioAddress(address, it).subscribeIoMainResult {
                // Any failure is shown as an error, and no success dialog follows it.
                it.exceptionOrNull()?.showError(supportFragmentManager)
                if (it.isSuccess) {
                    AlertDialogFragment.Builder(supportFragmentManager)
                        .setType(DialogType.SUCCESS)
                        .setMessage(getString(R.string.txt_success))
                        .setOnDismissListener {
                            // finish is called before the post, so subscribers get the event after
                            // this screen has started closing.
                            finish()
                            EventBus.getDefault().post(FioWalletActivity.RenewSuccessEvent)
                        }
                        .build()
                }
            }
        }
    }
}
