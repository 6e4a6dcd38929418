/*
 * Adds a scan-QR image to the transaction edit field, with pro or standard layout picked by the
 * user flag, and shows that image only while the field is enabled.
 */
package com.fenbefen.wallet.view.customviews

import android.content.Context
import android.view.View
import android.widget.ImageView
import com.fenbefen.wallet.android.R
import app.config.AppFlags

class QrTransactionEditTextView : TransactionEditTextView {
    private val qrCodeView: Lazy<ImageView?> = lazyFindView(R.id.ivScanQr)

    constructor(context: Context) : super(context)

    override fun getLayout(): Int {
        return if (AppFlags.isProUser())
            R.layout.transaction_extra_view_pro else R.layout.transaction_extra_view
    }

    fun getQrCode() = qrCodeView.value

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // GONE rather than INVISIBLE, so a disabled field also gives up the icon's space.
        getQrCode()?.visibility = if (enabled) View.VISIBLE else View.GONE
        getQrCode()?.requestLayout()
    }
}
