/*
 * Shows a coin's details in a dialog fragment as link rows, social links and an HTML description,
 * all read from the coin held by the activity-scoped view model. populateCoinInfo builds every
 * section from that coin and writes it into the inflated view, so it must run only once the view
 * exists. onContextReady runs it first and then wires link clicks, and pull-to-refresh runs it
 * again. Clicking a row with a URL opens that URL in WebViewActivity.
 */
package app.coingecko.market

import android.content.Context
import android.graphics.Color
import android.view.View
import android.webkit.WebView
import androidx.fragment.app.activityViewModels
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.cell.SocialLinkCell
import app.config.AppFlags
import app.config.DateFormats
import app.extensions.getHexColor
import app.settings.DateUtils
import app.setup.ViewIds
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseRxDialogFragment
import com.fenbefen.wallet.screen.webview.WebViewActivity
import com.fenbefen.wallet.view.customviews.EmptyRecyclerView
import midas.service.coingecko.Coin

class CoinInfoFragment : BaseRxDialogFragment(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Scoped to the hosting activity, so this fragment reads the coin that the activity holds
     * rather than loading its own.
     */
    val viewModel: CoinInfoViewModel by activityViewModels()

    private fun populateCoinInfo() {
        // With no coin the method returns at once and leaves every view as it was.
        val coin = this.coin ?: return

        val linkList = arrayListOf<HrefCoingecko>()

        var hrefs = coin.links?.homepage
        hrefs?.forEachIndexed { ix, s ->
            val label = if (ix == 0) getString(R.string.txt_home_page) else ""
            if (s.isNotEmpty()) linkList.add(HrefCoingecko(label, s, s))
        }
        hrefs = coin.links?.blockchainSite
        hrefs?.forEachIndexed { ix, s ->
            val label = if (ix == 0) "Blockchain" else ""
            if (s.isNotEmpty()) linkList.add(HrefCoingecko(label, s, s))
        }
        hrefs = coin.links?.forum
        hrefs?.forEachIndexed { ix, s ->
            val label = if (ix == 0) getString(R.string.txt_discussion_forum) else ""
            if (s.isNotEmpty()) linkList.add(HrefCoingecko(label, s, s))
        }
        // A genesis date that fails to parse as yyyy-MM-dd adds no row, and the row it does add
        // has an empty href, so openHrefLink ignores clicks on it.
        DateUtils.parseDate(coin.genesisDate, "yyyy-MM-dd")?.let { date ->
            linkList.add(
                HrefCoingecko(
                    "Genesis Date",
                    DateUtils.formatDate(date, DateFormats.instance.dateFormat),
                    ""
                )
            )
        }
        // Clearing before adding keeps a refresh from duplicating rows.
        view!!.findViewById<EmptyRecyclerView>(ViewIds.rcvLinks).reset()
        view!!.findViewById<EmptyRecyclerView>(ViewIds.rcvLinks).addCellsFrom(linkList, ::HrefCell)

        // Social media
        val socials = arrayListOf<Pair<String, String>>()
        coin.links?.facebook?.takeIf { it.isNotEmpty() }?.let { fb ->
            socials.add("facebook" to "https://facebook.com/$fb")
        }
        coin.links?.twitter?.takeIf { it.isNotEmpty() }?.let { tw ->
            socials.add("twitter" to "https://twitter.com/$tw")
        }
        // When there are no handles, the social list keeps whatever visibility the layout gives
        // it.
        if (socials.isNotEmpty()) {
            view!!.findViewById<EmptyRecyclerView>(ViewIds.rcvSocial).let { rcv ->
                rcv.visibility = View.VISIBLE
                rcv.setShowAdBanner(false)
                rcv.setCells(socials.map { SocialLinkCell(it) })
                rcv.setOnCellClickListener<Pair<String, String>> { openCellLink(it) }
            }
        }

        // Description
        val anchorHex = requireContext().getHexColor(R.attr.color_primary)
        // Both colours are injected as CSS, and the coin description is placed into the body as
        // raw HTML.
        val html =
            "<html><head><style type=\"text/css\">body{color: ${requireContext().getHexColor(R.attr.secondary_text_color)}}" +
                    "a:link {\n" +
                    "  color: $anchorHex;\n" +
                    "}</style></head><body>${coin.description}</body></html>"

        view!!.findViewById<WebView>(ViewIds.webViewDescription).loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
        // A transparent background lets the fragment's own background show behind the text.
        view!!.findViewById<WebView>(ViewIds.webViewDescription).setBackgroundColor(Color.TRANSPARENT)
    }

    private fun openCellLink(it: Pair<String, String>) {
        WebViewActivity.launch(requireContext(), it.second)
    }

    private fun openHrefLink(it: HrefCoingecko) {
        it.href.takeIf { it.isNotEmpty() }?.let { href ->
            WebViewActivity.launch(requireContext(), href)
        }
    }

    override fun onRefresh() {
        populateCoinInfo()
    }

    /**
     * The pro flag is read on each call, so the layout depends on the flag at inflation time.
     */
    override fun getLayoutId(): Int
        = if (AppFlags.isProUser()) R.layout.fragment_coin_info_pro else R.layout.fragment_coin_info

    override fun onContextReady(context: Context) {
        populateCoinInfo()
        view!!.findViewById<EmptyRecyclerView>(ViewIds.rcvLinks).setOnCellClickListener<HrefCoingecko> {
            openHrefLink(it)
        }
    }

    /**
     * The value is read from the view model on every access and is never cached here.
     */
    val coin: Coin?
        get() = viewModel.coin
}
