/*
 * Keeps the browser's state in two fields: the web view, set in onCreateView and cleared in
 * onDestroyView, and the chain, which picks its handler again on each use. The web view's listener
 * and the page host are set before any address loads, so the first page's events already reach
 * this fragment. Each page start updates the visited list stored in preferences.
 */
package dapp

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AutoCompleteTextView
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.dapp.DappChain
import app.dapp.DappHandler
import app.extensions.saveObject
import app.order.lending.DappHistoryAdapter
import app.settings.AppPreferences
import app.setup.ViewIds
import app.webview.BrowserListener
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.model.Bookmark
import com.fenbefen.wallet.screen.bookmark.AddBookmarkActivity
import com.fenbefen.wallet.screen.bookmark.BookmarksActivity
import com.fenbefen.wallet.screen.home.HomeActivity
import com.fenbefen.wallet.screen.home.dapp.browser.MDWebView
import com.google.gson.Gson
import kotlinx.coroutines.launch
import midas.base.model.MessagePayload
import org.json.JSONArray

/**
 * The DApp browser tab: an address bar with the visited addresses (DappHistoryAdapter), the
 * bookmarks (BookmarksActivity picks one, 279; AddBookmarkActivity names a new one, 278) and the
 * page, opened from the bar, a bookmark or the link handed over under HomeActivity's dapps_link
 * key. Each page gets the provider script of the chain's DappHandler (ETH unless a bookmark names
 * another), and the page's requests through the JS bridge go to that handler. The file chooser the
 * browser starts on this fragment reports back here, and the result goes on to the web view.
 */
class DAppFragment : Fragment(), BrowserListener, DappHandler.PageHost {
    /**
     * Null outside the view's lifetime, and every use goes through ?., so callbacks that arrive
     * late do nothing.
     */
    private var webView: MDWebView? = null
    private var chain = DappChain.ETH
    private lateinit var historyAdapter: DappHistoryAdapter

    /**
     * This is a getter, not a stored value, so after chain changes the next call reaches the new
     * chain's handler.
     */
    private val handler get() = chain.dappHandler

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_dapp, container, false)
        val web = view.findViewById<MDWebView>(ViewIds.webView)
        webView = web
        web.mdWebViewBrowserListener = this
        // The host is registered before the page loads, so the handler's evaluate and getPageUrl
        // calls land on this web view.
        handler.setPageHost(this)
        val urlBar = view.findViewById<AutoCompleteTextView>(ViewIds.edtDappUrl)
        historyAdapter = DappHistoryAdapter(inflater.context, R.layout.item_dapp_history, history(), object : DappHistoryAdapter.DappHistoryListener {
            override fun onItemSelected(url: String) {
                urlBar.dismissDropDown()
                open(url)
            }
        })
        historyAdapter.updateItems(history())
        urlBar.setAdapter(historyAdapter)
        urlBar.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO) open(v.text.toString().trim())
            // Only the Go action is consumed; other editor actions fall through to the default
            // handling.
            actionId == EditorInfo.IME_ACTION_GO
        }
        view.findViewById<View>(ViewIds.btnBookmarks).setOnClickListener { BookmarksActivity.start(this) }
        view.findViewById<View>(ViewIds.btnAddBookmark).setOnClickListener {
            // With nothing loaded there is no address to bookmark, so the tap does nothing.
            val url = web.url ?: return@setOnClickListener
            val intent = Intent(requireContext(), AddBookmarkActivity::class.java)
            intent.putExtra(Bookmark::class.java.name, Bookmark(url, web.title ?: url, "", chain.name))
            startActivityForResult(intent, REQUEST_ADD_BOOKMARK)
        }
        // A missing or empty link leaves the browser blank.
        arguments?.getString(HomeActivity.PREF_DAPPS_LINK)?.takeIf { it.isNotEmpty() }?.let { open(it) }
        return view
    }

    /** An address without a scheme is taken as https. */
    private fun open(address: String) {
        if (address.isEmpty()) return
        val url = if ("://" in address) address else "https://$address"
        // The false argument stops the dropdown from filtering and popping up for the address that
        // was just set.
        view?.findViewById<AutoCompleteTextView>(ViewIds.edtDappUrl)?.setText(url, false)
        webView?.loadUrl(url)
    }

    private fun history(): List<String> {
        // Unreadable stored JSON counts as no history instead of throwing.
        val json = runCatching { JSONArray(AppPreferences.getString(PREF_HISTORY, "[]")) }.getOrElse { JSONArray() }
        return List(json.length()) { json.getString(it) }
    }

    /** The page gets the chain's provider before its own scripts, and joins the visited list. */
    override fun onPageStarted(url: String) {
        // The host is set again here because a bookmark may have switched the chain, and with it
        // the handler, since onCreateView.
        handler.setPageHost(this)
        webView?.evaluateJavascript(handler.getJsSource() + "\n" + handler.injectedScript, null)
        // The address moves to the front with no duplicates: with history [a, b], visiting b
        // stores [b, a]. Only the newest 50 entries are kept.
        val visited = listOf(url) + history().filter { it != url }
        AppPreferences.putString(PREF_HISTORY, JSONArray(visited.take(MAX_HISTORY)).toString())
        historyAdapter.updateItems(history())
    }

    override fun onProgressChanged(progress: Int) {
        view?.findViewById<ProgressBar>(ViewIds.progressBar)?.apply {
            this.progress = progress
            visibility = if (progress < 100) View.VISIBLE else View.GONE
        }
    }

    override fun onPayload(payload: String) {
        val message = Gson().fromJson(payload, MessagePayload::class.java)
        // The handler is captured now, so the request goes to the handler of the chain that was
        // current when it arrived, even if the chain changes before the coroutine runs. The
        // coroutine ends with the view's lifecycle.
        val handler = handler
        viewLifecycleOwner.lifecycleScope.launch { handler.onCallNativeMethod(message) }
    }

    override fun evaluate(str: String) {
        webView?.runJavascript(str)
    }

    override fun getPageUrl(): String = webView?.url.orEmpty()

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val bookmark = data?.getParcelableExtra<Bookmark>(Bookmark::class.java.name)
        // A cancelled result, or one without a bookmark, skips bookmark handling.
        if (resultCode == Activity.RESULT_OK && bookmark != null) {
            when (requestCode) {
                REQUEST_BOOKMARK -> {
                    // An unknown chain name keeps the current chain.
                    chain = DappChain.values().firstOrNull { it.name == bookmark.chain } ?: chain
                    open(bookmark.url)
                }
                REQUEST_ADD_BOOKMARK -> bookmark.saveObject()
            }
        }
        // This runs for every request code and result, so the file chooser the browser started
        // also gets its answer.
        webView?.handleActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroyView() {
        // Both links are detached, so neither the handler nor the web view keeps calling into this
        // fragment after its view is gone.
        handler.setPageHost(null)
        webView?.mdWebViewBrowserListener = null
        webView = null
        super.onDestroyView()
    }

    companion object {
        private const val PREF_HISTORY = "dapp_history"
        private const val MAX_HISTORY = 50
        private const val REQUEST_ADD_BOOKMARK = 278
        private const val REQUEST_BOOKMARK = 279
    }
}
