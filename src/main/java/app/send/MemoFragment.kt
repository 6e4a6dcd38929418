/*
 * Adds a memo field, with a QR scan button, to the fee send form. Before the parent's submit runs,
 * a non-empty memo is placed in extras under "memo". NFT sends get no memo field.
 */
package app.send

import android.app.Activity
import android.content.Intent
import android.text.InputType
import android.view.View
import app.config.DeviceSecurity as IntentConstants
import com.fenbefen.wallet.screen.qrcode.ScanQrCodeActivity
import com.fenbefen.wallet.view.customviews.QrTransactionEditTextView

open class MemoFragment : SendFeeFragment() {
    /**
     * onActivityResult matches against this code to pick up the scan result.
     */
    val requestCode = 10001
    private fun onScanQrClick(view: View) {
        ScanQrCodeActivity.startScanFromFragment(this, requestCode)
    }

    override fun onPreInit() {
        super.onPreInit()
        // For NFTs memoView stays null, so submitTransaction sends an empty extras map.
        if (currentToken.isNft) return

        val view = addSubExtraView("Memo", inputType = InputType.TYPE_CLASS_TEXT)
        view.enable = true
        memoView = view
        (memoView as? QrTransactionEditTextView)?.apply {
            // enable was set to true just above, so the QR icon is always shown here.
            getQrCode()?.visibility = if (enable) View.VISIBLE else View.GONE
            getQrCode()?.setOnClickListener { onScanQrClick(it) }
        }
    }

    override fun submitTransaction() {
        // A new map on each submit stops an earlier memo from being sent again.
        setExtras(hashMapOf())
        memoView?.text?.takeIf { it.isNotEmpty() }?.let { getExtras()!!.put("memo", it) }
        super.submitTransaction()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK) {
            // A missing result extra sets the text to null.
            memoView?.etTextTev?.setText(data?.getStringExtra(IntentConstants.ExportAction.SEND_DATA.toString()))
        }
    }
}
