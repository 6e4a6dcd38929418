/*
 * A WebView set up for in-app browsing: its init turns on JavaScript, DOM storage and zoom, tags
 * the user agent, and installs MdWebViewClient and BrowserChromeClient. Pages talk to the app
 * through a midasNative JavaScript object, whose calls reach mdWebViewBrowserListener on the
 * view's thread. The app answers through runJavascript. The hosting screen must forward activity
 * results to handleActivityResult so that file choosers opened by the chrome client can complete.
 */
package com.fenbefen.wallet.screen.home.dapp.browser

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.util.AttributeSet
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import app.settings.Logger
import app.webview.BrowserListener
import app.webview.MdWebViewClient

@SuppressLint("SetJavaScriptEnabled")
class MDWebView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : WebView(context, attrs, defStyleAttr) {
    /**
     * Receives each payload the page sends through midasNative; payloads are dropped while this is
     * null.
     */
    var mdWebViewBrowserListener: BrowserListener? = null
    private val jsBridge = JsBridge()
    val mdWebViewClient = MdWebViewClient(this)
    private val chromeClient = BrowserChromeClient(this)

    init {
        this.isHorizontalScrollBarEnabled = true
        this.isVerticalScrollBarEnabled = true
        this.scrollBarStyle = SCROLLBARS_OUTSIDE_OVERLAY
        this.isScrollbarFadingEnabled = true
        this.isScrollContainer = true
        // Remote debugging through devtools is on only when the app is built debuggable.
        setWebContentsDebuggingEnabled((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        settings.apply {
            javaScriptEnabled = true
            // Cached copies are not used, so each load goes to the network.
            cacheMode = WebSettings.LOAD_NO_CACHE
            builtInZoomControls = true
            displayZoomControls = false
            useWideViewPort = true
            loadWithOverviewMode = true
            domStorageEnabled = true
            // Appends a fixed Midas token to the default user agent rather than replacing it.
            userAgentString = "$userAgentString Midas/2.0.8.1"
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        addJavascriptInterface(jsBridge, "midasNative")
        webViewClient = mdWebViewClient
        webChromeClient = chromeClient
    }

    fun runJavascript(js: String) {
        // Posting queues the script on the view's UI thread, so callers on any thread may use
        // this; the null callback discards the script's return value.
        post {
            Logger.logDebug("callbackToJS: $js")
            evaluateJavascript(js, null)
        }
    }

    /**
     * Wipes history, the cache including disk files, find-in-page highlights, all cookies and all
     * web storage; the flush writes the cookie removal to storage.
     */
    fun clearBrowsingData() {
        clearHistory()
        clearCache(true)
        clearMatches()
        val cookieManager = CookieManager.getInstance()
        cookieManager.removeAllCookies(null)
        cookieManager.flush()
        val webStorage = WebStorage.getInstance()
        webStorage.deleteAllData()
    }

    private inner class JsBridge {
        @JavascriptInterface
        fun onCallNativeMethod(payload: String) {
            this@MDWebView.post {
                this@MDWebView.mdWebViewBrowserListener?.onPayload(payload)
            }
        }
    }

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        chromeClient.handleFileChooserResult(requestCode, resultCode, data)
    }
}
