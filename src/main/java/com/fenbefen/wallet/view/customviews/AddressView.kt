/*
 * Wraps one inflated address layout inside this RelativeLayout and hooks up its two icons. The
 * paste icon copies clipboard text into the address input. The scan icon starts a QR scan and
 * writes the scanned code into the same input. Both paths clear any error shown on that input.
 */
package com.fenbefen.wallet.view.customviews

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatEditText
import app.settings.ClipboardHelper
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.screen.qrcode.ScanQrCodeActivity
import app.setup.ViewIds
import app.config.AppFlags

/**
 * Compound view for an address field with paste and scan-QR icons. The layout depends on
 * AppFlags.isProUser(), so both layouts must define the same view ids.
 */
class AddressView : RelativeLayout {
    constructor(context: Context?, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context?, attrs: AttributeSet?, i: Int) : super(context, attrs, i) {
        // Inflated with a null root, so nothing is attached yet and the layout root's own XML
        // layout params are dropped.
        val view: View = View.inflate(
            context,
            if (AppFlags.isProUser()) R.layout.view_address_pro else R.layout.view_address,
            null
        )
        // These params replace the ones dropped by the null-root inflate and must be set before
        // addView.
        view.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        addView(view)
        view.findViewById<ImageView>(ViewIds.pasteIcon).setOnClickListener { pasteFromClipboard(it) }
        view.findViewById<ImageView>(ViewIds.scanQrIcon).setOnClickListener { openQrScanner(it) }
    }

    private fun pasteFromClipboard(view: View?) {
        // A null clipboard result leaves the field untouched; otherwise the clipboard text
        // replaces the whole field content.
        ClipboardHelper.readClipboard()?.let {
            findViewById<AppCompatEditText>(ViewIds.addressInput).setText(it)
            // Clears the old validation message so it does not stay next to the new text.
            findViewById<AppCompatEditText>(ViewIds.addressInput).setError(null, null)
        }
    }

    private fun openQrScanner(view: View?) {
        // The callback runs once the scan returns a code, and that code overwrites the field.
        ScanQrCodeActivity.startScan { code ->
            findViewById<AppCompatEditText>(ViewIds.addressInput).setText(code)
            findViewById<AppCompatEditText>(ViewIds.addressInput).setError(null, null)
        }
    }
}
