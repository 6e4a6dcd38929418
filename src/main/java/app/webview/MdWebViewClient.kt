/*
 * Forwards navigation and page lifecycle events from a WebView to the MDWebView's
 * mdWebViewBrowserListener. When there is no listener, or it returns null, the default
 * WebViewClient behaviour applies instead. The client also keeps the page URL in the currentUrl
 * LiveData. Every intercepted resource request posts a syncUrl to the view, and syncUrl updates
 * the LiveData only when the URL has changed.
 */
package app.webview

import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.lifecycle.MutableLiveData

import com.fenbefen.wallet.screen.home.dapp.browser.MDWebView

class MdWebViewClient(private val webView: MDWebView) : WebViewClient() {

    val currentUrl = MutableLiveData<String>()

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: String?
    ): Boolean {
        // Wraps the plain URL string so the listener receives the same request type as the newer
        // overload.
        return webView.mdWebViewBrowserListener?.shouldOverrideUrlLoading(
            view,
            UrlWebResourceRequest(request)
        )
            ?: run {
                super.shouldOverrideUrlLoading(view, request)
            }
    }

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?
    ): Boolean {
        // Reports a page update to the listener before it decides whether to take over the load.
        view?.let { notifyPageChanged(view) }

        return webView.mdWebViewBrowserListener?.shouldOverrideUrlLoading(view, request)
            ?: run {
                super.shouldOverrideUrlLoading(view, request)
            }
    }

    override fun onPageFinished(view: WebView, url: String) {
        // Falls back to the URL when the page has no title.
        webView.mdWebViewBrowserListener?.onPageFinished(url, view.title ?: url)
        super.onPageFinished(view, url)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        url?.let { webView.mdWebViewBrowserListener?.onPageStarted(it) }
        view?.let { notifyPageChanged(it) }
    }

    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest?
    ): WebResourceResponse? {
        // shouldInterceptRequest runs off the UI thread, and posting moves the read of view.url
        // and the LiveData set onto the view's thread.
        view.post {
            syncUrl(this@MdWebViewClient, view)
        }
        return super.shouldInterceptRequest(view, request)
    }

    // Wraps a plain URL for the listener; only getUrl is supported.
    class UrlWebResourceRequest(private val urlString: String?) : WebResourceRequest {
        override fun isForMainFrame(): Boolean {
            TODO("Not yet implemented")
        }

        /**
         * Only the URL is available; the other members of this wrapper are not implemented.
         */
        override fun getUrl(): Uri {
            return Uri.parse(urlString)
        }

        override fun getRequestHeaders(): Map<String, String> {
            TODO("Not yet implemented")
        }

        override fun hasGesture(): Boolean {
            TODO("Not yet implemented")
        }

        override fun getMethod(): String {
            TODO("Not yet implemented")
        }

        override fun isRedirect(): Boolean {
            TODO("Not yet implemented")
        }
    }

    private fun notifyPageChanged(view: WebView) {
        // The listener gets the view and null as its second argument.
        webView.mdWebViewBrowserListener?.onPageUpdated(view, null)
    }

    companion object {
        // Publishes the WebView's URL only when it differs from the last known one.
        private fun syncUrl(client: MdWebViewClient, view: WebView) {
            val oldUrl = client.currentUrl.value
            val latestUrl = view.url
            // Skipping unchanged values means that the many subresource requests of one page do
            // not re-emit the same URL to observers.
            if (oldUrl != latestUrl) {
                client.currentUrl.value = latestUrl
            }
        }
    }
}
