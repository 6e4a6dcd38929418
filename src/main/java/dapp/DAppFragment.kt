package dapp

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.fenbefen.wallet.screen.home.HomeActivity
import com.fenbefen.wallet.screen.home.dapp.browser.MDWebView

/**
 * The DApp browser tab: a web view that opens the link handed over under HomeActivity's
 * dapps_link key. The file chooser the browser starts on this fragment reports back here, and the
 * result goes on to the web view.
 */
class DAppFragment : Fragment() {
    private var webView: MDWebView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = MDWebView(inflater.context)
        webView = view
        arguments?.getString(HomeActivity.PREF_DAPPS_LINK)?.takeIf { it.isNotEmpty() }?.let { view.loadUrl(it) }
        return view
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        webView?.handleActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroyView() {
        webView = null
        super.onDestroyView()
    }
}
