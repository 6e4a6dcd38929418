package app.webview

import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView

/**
 * What an MDWebView tells its host: page loads (from MdWebViewClient), progress and full-screen
 * video (from BrowserChromeClient), and the dApp's calls through the JS bridge. A host overrides
 * only what it uses.
 */
interface BrowserListener {
    /** True when the host handled the navigation itself; false lets the WebView load it. */
    fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean = false

    fun onPageStarted(url: String) {}

    fun onPageFinished(url: String, title: String) {}

    fun onPageUpdated(view: WebView, url: String?) {}

    fun onProgressChanged(progress: Int) {}

    fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {}

    fun onHideCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {}

    /** A request of the page's script through MDWebView's JS bridge (onCallNativeMethod). */
    fun onPayload(payload: String) {}
}
