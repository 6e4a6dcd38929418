/*
 * Scans a QR code from the camera or from a picked gallery image and hands the decoded text back.
 * startScan stores a lambda and launches from the current activity, while startScanForResult and
 * startScanFromFragment clear that lambda and rely on the activity result instead. Every decoded
 * text passes through onQRCodeRead, which treats the reader view's isActivated flag as a one-shot
 * gate: onResume sets it, and onPause and the first accepted read clear it. Texts containing the
 * jalritro host open JalriTroActivity, and any other text goes to the stored callback and is also
 * returned as RESULT_OK data.
 */
package com.fenbefen.wallet.screen.qrcode

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PointF
import android.text.TextUtils
import android.util.Size
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.extensions.requestPermissionFromActivity
import app.extensions.requestPermissionFromFragment
import app.config.AppFlags
import app.config.DeviceSecurity
import app.settings.AnimationHelper
import app.settings.SampledBitmapLoader
import app.setup.AppContextHolder
import app.setup.ViewIds
import com.google.zxing.DecodeHintType
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseActivity
import com.fenbefen.wallet.helper.qrcode.QRCodeReaderView
import com.fenbefen.wallet.screen.jalritro.JalriTroActivity
import qrcode.QrCodeDecoder
import com.google.zxing.qrcode.QRCodeReader
import util.data.delay
import java.util.EnumMap

class ScanQrCodeActivity : BaseActivity(), QRCodeReaderView.OnQRCodeReadListener {

    companion object ScannerLauncher {
        /**
         * Only startScan sets a callback; the other entry points clear it so later scans
         * started by them do not reach an earlier caller.
         */
        private var scanCallback: ((String) -> Unit)? = null

        fun startScan(callback: (String) -> Unit) {
            scanCallback = callback
            // If there is no current activity, the callback is still stored but nothing is
            // launched.
            AppContextHolder.currentActivity()?.let { activity ->
                activity.requestPermissionFromActivity(Manifest.permission.CAMERA) {
                    activity.startActivity(Intent(activity, ScanQrCodeActivity::class.java))
                }
            }
        }
        fun startScanForResult(activity: AppCompatActivity, requestCode: Int) {
            scanCallback = null
            activity.requestPermissionFromActivity(
                Manifest.permission.CAMERA
            ) {
                activity.startActivityForResult(
                    Intent(activity, ScanQrCodeActivity::class.java),
                    requestCode
                )
            }
        }

        fun startScanFromFragment(fragment: Fragment, requestCode: Int) {
            scanCallback = null
            fragment.requestPermissionFromFragment(
                Manifest.permission.CAMERA
            ) {
                fragment.startActivityForResult(
                    Intent(fragment.requireContext(), ScanQrCodeActivity::class.java),
                    requestCode
                )
            }
        }
    }

    /**
     * Marks the gallery pick in onActivityResult, and results with any other code are ignored
     * there.
     */
    private val requestCode = 113

    override fun getLayoutId(): Int =
        if (AppFlags.isProUser()) R.layout.activity_scan_qr_code_pro else R.layout.activity_scan_qr_code

    override fun initViews() {
        // The camera starts here only if permission is already granted. Otherwise the guide image
        // and gallery button still work.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCameraScan()
        }

        findViewById<ImageView>(ViewIds.cameraGuideImage).setImageResource(R.drawable.cameraguide)
        // The guide image stays hidden until this delayed block makes it visible and scales it in.
        delay(0.4) {
            findViewById<ImageView>(ViewIds.cameraGuideImage).visibility = View.VISIBLE
            AnimationHelper.scaleIn(findViewById<ImageView>(ViewIds.cameraGuideImage))
        }

        findViewById<AppCompatImageView>(ViewIds.openGalleryButton).setOnClickListener(::openGalleryOnClick)
    }

    // region widget actions

    private fun openGalleryOnClick(button: View) {
        val galleryIntent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE)
        galleryIntent.type = "image/*"
        startActivityForResult(galleryIntent, requestCode)
    }

    // endregion

    private fun startCameraScan() {
        val hints: MutableMap<DecodeHintType, Any> = EnumMap(DecodeHintType::class.java)
        // TRY_HARDER makes ZXing spend more effort per frame in exchange for better detection.
        hints[DecodeHintType.TRY_HARDER] = true

        findViewById<QRCodeReaderView>(ViewIds.qrCodeReader).setDecodeHints(hints)
        findViewById<QRCodeReaderView>(ViewIds.qrCodeReader).setAutofocusInterval(5000L)
        findViewById<QRCodeReaderView>(ViewIds.qrCodeReader).setOnQRCodeReadListener(this)
        // initCamera must come before startCamera here, and onResume calls startCamera again
        // later.
        findViewById<QRCodeReaderView>(ViewIds.qrCodeReader).initCamera()
        findViewById<QRCodeReaderView>(ViewIds.qrCodeReader).startCamera()
    }

    override fun onQRCodeRead(text: String?, points: Array<out PointF>?) {
        // The flag is cleared before the text is handled, so the first read wins. If two frames
        // decode back to back, the second finds isActivated false and is dropped.
        if (findViewById<QRCodeReaderView>(ViewIds.qrCodeReader).isActivated) {
            findViewById<QRCodeReaderView>(ViewIds.qrCodeReader).isActivated = false
            // An empty or null text leaves the gate closed, so later frames are ignored until
            // onResume sets the flag again.
            if (!TextUtils.isEmpty(text)) {
                // Check nếu là MCash Pay QR
                if (text!!.contains("api.jalritro.com")) {
                    finish()
                    JalriTroActivity.startWithPermission(this, text)
                } else {
                    // Gọi callback trước khi finish
                    scanCallback?.invoke(text)
                    val intent = Intent()
                    intent.putExtra(DeviceSecurity.ExportAction.SEND_DATA.toString(), text)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, imageIntent: Intent?) {
        super.onActivityResult(requestCode, resultCode, imageIntent)

        if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK && imageIntent != null) {
            val imageUri = imageIntent.data
            // The picked image is loaded through SampledBitmapLoader with a 320 by 320 target size
            // before decoding.
            val bitmap = SampledBitmapLoader.loadBitmap(contentResolver, imageUri!!, Size(320, 320))
            // A null decode result means no code was found, and nothing happens. Android delivers
            // onActivityResult before onResume, and onPause closed the gate when the picker
            // opened, so the read is deferred through delay(0.25) to reach onQRCodeRead after
            // onResume has reopened it.
            QrCodeDecoder.decode(QRCodeReader(), bitmap)?.also { delay(0.25) { onQRCodeRead(it, null) } }
        }
    }

    override fun onPause() {
        super.onPause()
        if (findViewById<QRCodeReaderView>(ViewIds.qrCodeReader) != null) {
            // Stopping the camera and closing the gate here means no frame is handled while the
            // screen is not in front.
            findViewById<QRCodeReaderView>(ViewIds.qrCodeReader).stopCamera()
            findViewById<QRCodeReaderView>(ViewIds.qrCodeReader).isActivated = false
        }
    }

    override fun onResume() {
        super.onResume()
        if (findViewById<QRCodeReaderView>(ViewIds.qrCodeReader) != null) {
            // Reopens the camera and the gate on every resume, including the return from the
            // gallery picker.
            findViewById<QRCodeReaderView>(ViewIds.qrCodeReader).startCamera()
            findViewById<QRCodeReaderView>(ViewIds.qrCodeReader).isActivated = true
        }
    }
}
