/*
 * Shows a QR code image rendered from a string passed in the launching intent, and lets the user
 * close the screen or save the image. start stores the string under the "javaClass" extra, and
 * initViews reads it back and renders it into the square image view. The save button first goes
 * through a storage permission request, then a confirmation dialog, and only then writes the image
 * view's bitmap and shows a success or error toast.
 */
package com.fenbefen.wallet.screen.qrcode

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.Button
import app.approve.AlertDialogFragment
import app.extensions.requestPermissionFromActivity
import app.settings.BitmapSaver
import app.settings.ToastHelper
import app.setup.ViewIds
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseActivity
import com.fenbefen.wallet.view.customviews.SquareImageView
import qrcode.QrCodeRenderer

class PreviewQrCodeActivity : BaseActivity() {

    companion object PreviewLauncher {
        fun start(activity: Activity, code: String) {
            val intent = Intent(activity, PreviewQrCodeActivity::class.java)
            // This key must match the one read in initViews, since both sides use the literal
            // "javaClass".
            intent.putExtra("javaClass", code)
            activity.startActivity(intent)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_preview_qrcode
    }

    override fun isAdsEnabled(): Boolean {
        return false
    }

    override fun initViews() {
        QrCodeRenderer.render(this, intent.getStringExtra("javaClass"), findViewById<SquareImageView>(ViewIds.qrCodeImage))

        findViewById<Button>(ViewIds.finishButton).setOnClickListener(::finishOnClick)
        findViewById<Button>(ViewIds.saveButton).setOnClickListener(::saveOnClick)
    }

    private fun requestStoragePermissionAndSave() {
        // The dialog is built inside the callback given to requestPermissionFromActivity, so it
        // appears only when that callback runs.
        requestPermissionFromActivity(Manifest.permission.WRITE_EXTERNAL_STORAGE) {
            AlertDialogFragment.Builder(supportFragmentManager).setMessage(getString(R.string.txt_suggest_save_qr_code))
                .addButton(getString(R.string.txt_save)) {
                    // The bitmap is read back from the image view rather than rendered again, so
                    // the saved file is whatever QrCodeRenderer drew there.
                    val bitmap = (findViewById<SquareImageView>(ViewIds.qrCodeImage).drawable as BitmapDrawable).bitmap
                    val storedImageUri = BitmapSaver.saveBitmap(contentResolver, bitmap, "qr_code", "qr code")
                    // A null Uri from saveBitmap counts as a failed save.
                    if (storedImageUri != null) {
                        ToastHelper.showStringResource(R.string.txt_save_success)
                    } else {
                        ToastHelper.showStringResource(R.string.txt_save_error)
                    }
                }.addNegativeButton(getString(R.string.txt_later)).build()
        }
    }

    // region widget actions

    private fun finishOnClick(view: View) {
        finish()
    }

    private fun saveOnClick(view: View) {
        requestStoragePermissionAndSave()
    }

    // endregion
}
