/*
 * Connects a WebView's page events to its host screen. Progress and full-screen custom views are
 * passed on to the MDWebView's listener. Page camera requests are granted after the runtime CAMERA
 * permission is obtained. File uploads take two steps: onShowFileChooser stores the page's
 * callback, asks for storage and camera permissions, and launches a chooser that can offer a
 * camera capture option. The host must then pass the activity result to handleFileChooserResult,
 * which hands the chosen URI to the page. fileUploadCallback and cameraPhotoPath carry state
 * between those two steps.
 */
package com.fenbefen.wallet.screen.home.dapp.browser

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.fenbefen.wallet.screen.webview.WebViewActivity
import dapp.DAppFragment
import app.extensions.findFragmentByClass
import app.extensions.requestPermissionFromActivity
import app.settings.Logger
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

class BrowserChromeClient(val webView: MDWebView) : WebChromeClient() {
    private var cameraPhotoPath: String? = null
    private var fileUploadCallback: ValueCallback<Array<Uri>>? = null
    private var customViewCallback: CustomViewCallback? = null
    private var customView: View? = null

    /**
     * Results carrying any other request code are ignored, so the host can forward every activity
     * result here. On RESULT_OK with no intent, the stored camera path is used. With an intent,
     * its dataString is preferred and the camera path is the fallback. Any other result code sends
     * null to the page.
     */
    fun handleFileChooserResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (requestCode != REQUEST_SELECT_FILE) {
            return
        }
        if (fileUploadCallback == null) {
            return
        }
        val results = if (resultCode == Activity.RESULT_OK) {
            if (intent == null) {
                cameraPhotoPath?.let { arrayOf(Uri.parse(it)) }
            } else {
                (intent.dataString ?: cameraPhotoPath)?.let { arrayOf(Uri.parse(it)) }
            }
        } else null
        fileUploadCallback?.onReceiveValue(results)
        // Clearing the callback means a page callback receives at most one value from this method.
        fileUploadCallback = null
    }

    /**
     * The listener receives both the view and the callback stored by onShowCustomView. Nothing
     * happens when no custom view is showing.
     */
    override fun onHideCustomView() {
        if (customView != null) {
            webView.mdWebViewBrowserListener?.onHideCustomView(
                customView!!,
                customViewCallback!!
            )
            customView = null
        }

    }

    /**
     * Only RESOURCE_VIDEO_CAPTURE is acted on. The first match asks the host activity for CAMERA
     * and grants just that resource once the permission is given. Nothing is requested if the
     * context is not an AppCompatActivity.
     */
    override fun onPermissionRequest(request: PermissionRequest?) {
        request?.let { r ->
            r.resources?.let { resources ->
                for (i in resources) {
                    if (i == PermissionRequest.RESOURCE_VIDEO_CAPTURE) {

                        (webView.context as? AppCompatActivity)?.let {
                            requestPermissionFromActivity(
                                it,
                                Manifest.permission.CAMERA
                            ) {
                                r.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
                            }
                        }
                        // Stopping at the first match keeps each page request to one runtime
                        // permission prompt.
                        break
                    }
                }
            }
        }
    }

    override fun onProgressChanged(view: WebView?, progress: Int) {
        webView.mdWebViewBrowserListener?.onProgressChanged(progress)
    }

    /**
     * While a custom view is already showing, a new one is refused at once through its own
     * callback.
     */
    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        if (customView != null) {
            callback.onCustomViewHidden()
            return
        }
        webView.mdWebViewBrowserListener?.onShowCustomView(view, callback)

        customView = view
        customViewCallback = callback
    }

    /**
     * Returning false tells WebView the chooser was not handled. This happens when the host is
     * neither a WebViewActivity nor an activity holding a DAppFragment. Otherwise the method
     * returns true right away, and the permission check and chooser launch finish in the listener.
     */
    override fun onShowFileChooser(
        view: WebView,
        filePath: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        val activity = webView.context as? WebViewActivity

        val dapp =
            (webView.context as? AppCompatActivity)?.supportFragmentManager
                ?.findFragmentByClass(DAppFragment::class.java)

        if (dapp == null && activity == null) {
            return false
        }

        // Double check that we don't have any existing callbacks
        fileUploadCallback?.onReceiveValue(null)
        fileUploadCallback = filePath
        Dexter.withActivity(webView.context as AppCompatActivity)
            .withPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA
            ).withListener(object : MultiplePermissionsListener {
                override fun onPermissionRationaleShouldBeShown(
                    permissions: MutableList<com.karumi.dexter.listener.PermissionRequest>?,
                    token: PermissionToken?
                ) {
                    // The request continues without showing any rationale to the user.
                    token?.continuePermissionRequest()
                }

                override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
                    val granted = report?.areAllPermissionsGranted() ?: false
                    // If either permission is denied, the page gets null and the upload ends.
                    if (!granted) {
                        fileUploadCallback?.onReceiveValue(null)
                        fileUploadCallback = null
                        return
                    }

                    // A camera option is offered only if some app can handle image capture and a
                    // target file can be created. Otherwise takePictureIntent ends up null and
                    // only content selection is offered.
                    var takePictureIntent: Intent? = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    if (takePictureIntent!!.resolveActivity(webView.context.packageManager) != null) {
                        var photoFile: File? = null
                        try {
                            photoFile = createImageFile()
                            takePictureIntent.putExtra("PhotoPath", cameraPhotoPath)
                        } catch (ex: IOException) {
                            Logger.logInfo("Unable to create Image File " + ex.message)
                        }
                        if (photoFile != null) {
                            // The "file:" prefix lets Uri.parse in handleFileChooserResult turn
                            // this path back into a file URI.
                            cameraPhotoPath = "file:" + photoFile.absolutePath
                            takePictureIntent.putExtra(
                                MediaStore.EXTRA_OUTPUT,
                                Uri.fromFile(photoFile)
                            )
                        } else {
                            takePictureIntent = null
                        }
                    }

                    val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
                    contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
                    contentSelectionIntent.type = "*/*"

                    // The camera intent goes into EXTRA_INITIAL_INTENTS, so the chooser lists it
                    // next to the GET_CONTENT handlers.
                    val intentArray = if (takePictureIntent != null) {
                        arrayOf(takePictureIntent)
                    } else {
                        arrayOf<Intent>()
                    }
                    val chooserIntent = Intent(Intent.ACTION_CHOOSER)
                    chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
                    chooserIntent.putExtra(Intent.EXTRA_TITLE, "File Chooser")
                    chooserIntent.putExtra(
                        Intent.EXTRA_INITIAL_INTENTS,
                        intentArray
                    )

                    // Whichever host starts the chooser receives the result and must forward it to
                    // handleFileChooserResult.
                    if (activity != null) {
                        activity.startActivityForResult(chooserIntent, REQUEST_SELECT_FILE)
                    } else {
                        dapp?.startActivityForResult(chooserIntent, REQUEST_SELECT_FILE)
                    }
                }
            })
            .onSameThread()
            .check()

        return true
    }

    @SuppressLint("SimpleDateFormat")
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        // File.createTempFile adds a unique part between this prefix and ".jpg", so two captures
        // in the same second still get separate files in the public Pictures directory.
        val imageFileName = "JPEG_" + timeStamp + "_"
        return File.createTempFile(
            imageFileName,  /* prefix */
            ".jpg",  /* suffix */
            Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES
            ) /* directory */
        )
    }

    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        // Returning true marks every console message as handled.
        return true
    }

    companion object {
        /**
         * This code links the chooser launch to handleFileChooserResult.
         */
        private const val REQUEST_SELECT_FILE = 276

    }
}
