package com.fenbefen.wallet.screen.webview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import app.settings.Logger
import app.setup.ViewIds
import app.webview.BrowserListener
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BackButtonActivity
import com.fenbefen.wallet.screen.home.dapp.browser.MDWebView

/**
 * Opens one web page (news, explorers, links of announcements and payments) in an MDWebView, with
 * a progress bar, back navigation inside the page history and full-screen video.
 */
class WebViewActivity : BackButtonActivity(), BrowserListener {

    private val webView: MDWebView
        get() = findViewById(ViewIds.webView)

    override fun getLayoutId(): Int = R.layout.activity_webview

    override fun initViews() {
        webView.mdWebViewBrowserListener = this
        val url = intent.getStringExtra(EXTRA_URL).orEmpty()
        if (url.isNotEmpty()) webView.loadUrl(url)
    }

    override fun onProgressChanged(progress: Int) {
        val progressBar = findViewById<ProgressBar>(ViewIds.progressBar)
        progressBar.progress = progress
        progressBar.visibility = if (progress < 100) View.VISIBLE else View.GONE
    }

    override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
        val container = findViewById<FrameLayout>(ViewIds.fullscreenContainer)
        (view.parent as? ViewGroup)?.removeView(view)
        container.addView(view, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        container.visibility = View.VISIBLE
    }

    override fun onHideCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
        val container = findViewById<FrameLayout>(ViewIds.fullscreenContainer)
        container.removeView(view)
        container.visibility = View.GONE
        callback.onCustomViewHidden()
    }

    /** Plain pages have no wallet bridge: a script's request is only logged. */
    override fun onPayload(payload: String) {
        Logger.logDebug("WebViewActivity ignores bridge payload: $payload")
    }

    /** Back goes through the page history first. */
    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    /** 276: the page's file chooser (BrowserChromeClient starts it on this activity). */
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        webView.handleActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        webView.mdWebViewBrowserListener = null
        webView.destroy()
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_URL = "url"

        /** A context that is not an activity (the app or a service) starts it in a new task. */
        fun start(context: Context, url: String) {
            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra(EXTRA_URL, url)
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        fun launch(context: Context, url: String) = start(context, url)
    }
}
