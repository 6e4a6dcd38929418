/*
 * Dialog that lets the user pick a token from the swap repository of the parent SwapFragment,
 * matching the search text against each token's name, symbol or id. On creation the token list is
 * loaded and sorted by balance, then shown unfiltered, and the search field's change listener
 * re-filters it. When nothing matches and the text passes the channel's address check, the token
 * is fetched, stored as a custom token, and the filter is run again. Choosing a row passes the
 * token to the callback and closes the dialog, while a row's own remove action deletes the token
 * from the repository and from the list.
 */
package app.swap.search

import midas.service.amm.AutoMarketMaker
import android.graphics.Point
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import app.midas.api.subscribeIoMainResult
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseActivity
import com.fenbefen.wallet.view.customviews.EmptyRecyclerView
import app.extensions.addFocusAwareChangeListener
import app.extensions.rxSingle
import midas.base.model.Token
import app.settings.ClipboardHelper
import app.exchange.SwapFragment
import app.wallet.NetworkWallet

class TokenSearchDialog : DialogFragment() {

    /**
     * Sorted copy of the repository's tokens, which refreshTokens must set before filterTokens
     * reads it.
     */
    lateinit var tokens: List<Token>
    /**
     * Set by show(), but optional, since onTokenSelected checks whether it is initialized.
     */
    lateinit var tokenOnClick: ((Token) -> Unit)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_search_token_swap, container, false)
    }

    override fun onStart() {
        dialog?.window?.let { window ->
            val size = Point()
            window.windowManager.defaultDisplay.getSize(size)
            val width = size.x
            val height = size.y

            // Sizes the window to 90% of display width and 60% of height, so a 1080x2400 display
            // gives 972x1440, centred with a transparent background so the layout's own background
            // shows.
            window.setLayout((width * 0.9).toInt(), (height * 0.6).toInt())
            window.setGravity(Gravity.CENTER)
            window.setBackgroundDrawableResource(android.R.color.transparent)
        }
        super.onStart()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run before filterTokens below, which reads the lateinit tokens.
        refreshTokens()

        view.findViewById<AppCompatImageView>(R.id.btnPaste)
            .setOnClickListener { onPasteClick(it) }

        view.findViewById<EditText>(R.id.edtSearch)
            .addFocusAwareChangeListener(aggressive = true) { filterTokens(it.text.toString()) }

        view.findViewById<EmptyRecyclerView>(R.id.recyclerView)
            .setOnCellClickListener<Token> { token -> onTokenSelected(token) }

        // An empty query is contained in every name, so the full sorted list is shown first.
        filterTokens("")
    }

    fun getSwapRepository(): AutoMarketMaker {
        // Throws a ClassCastException unless the dialog is hosted as a child of a SwapFragment.
        return (parentFragment as SwapFragment).sdk
    }

    fun filterTokens(query: String) {
        val filtered = this.tokens.filter {
            // Name and symbol match on any substring, ignoring case, while tokenId must match
            // whole, ignoring case.
            it.name.contains(query, ignoreCase = true) ||
                    it.symbol.contains(query, ignoreCase = true) ||
                    it.tokenId.equals(query, ignoreCase = true)
        }

        if (filtered.isNotEmpty()) {
            requireView().findViewById<EmptyRecyclerView>(R.id.recyclerView).setCells(
                filtered.map {
                    SwapTokenItem(it) {
                        // Removes the token from the repository and reloads the sorted copy, then
                        // drops only this cell, so the rest of the shown list stays as it is.
                        getSwapRepository().removeToken(it.item)
                        refreshTokens()
                        requireView()
                            .findViewById<EmptyRecyclerView>(R.id.recyclerView)
                            .removeCell(it)
                    }
                }
            )
        } else {
            // With no local match, a query that is a valid address on the channel starts a lookup,
            // and any other text empties the list.
            if (getSwapRepository().channel.verifyAddress(query))
                searchTokenInfo(query)
            else
                requireView()
                    .findViewById<EmptyRecyclerView>(R.id.recyclerView)
                    .clearCells()
        }
    }

    fun refreshTokens() {
        this.tokens = getSwapRepository().allTokens
            .sortedWith(Comparator { o1, o2 -> compareValues(o2.balance, o1.balance) })
    }

    private fun onTokenSelected(token: Token) {
        // The callback, when set, runs before dismiss().
        if (::tokenOnClick.isInitialized) tokenOnClick.invoke(token)
        dismiss()
    }

    private fun onPasteClick(view: View) {
        requireView().findViewById<EditText>(R.id.edtSearch)
            .setText(ClipboardHelper.readClipboard())
    }

    private fun searchTokenInfo(address: String) {
        // Assumes the host activity is a BaseActivity, which supplies the loading indicator.
        val activity = requireActivity() as BaseActivity
        activity.showLoading()

        val observable = activity.rxSingle<Token?> {
            val channel = getSwapRepository().channel
            // When the channel finds no token this yields null, and nothing is added.
            channel.getTokenInfo(address)?.run {
                val walletAddress = NetworkWallet.findWalletFor(chainCode)?.address
                if (walletAddress != null) {
                    // If a wallet exists on the token's chain, the token is refreshed against that
                    // wallet's address and the first returned token is used; otherwise the fetched
                    // token is kept as is.
                    getSwapRepository().channel.refreshTokens(walletAddress, listOf(this)).first()
                } else {
                    this
                }
            }
        }

        observable.subscribeIoMainResult {
            // The loading indicator is dismissed on success and on failure, and a failure or a
            // null token adds nothing.
            activity.dismissLoading()
            it.getOrNull()?.run {
                // The token is marked custom before it is added, then the list is reloaded and the
                // current search text is applied again so the new token can appear.
                type = "custom"
                getSwapRepository().addToken(this)
                refreshTokens()
                filterTokens(requireView().findViewById<EditText>(R.id.edtSearch).text.toString())
            }
        }
    }

    companion object {
        /**
         * Fragment tag used to find a dialog that is already shown.
         */
        private val TAG: String = TokenSearchDialog::class.java.name

        // Shows the dialog unless one with the same tag is already attached.
        fun show(fragmentManager: FragmentManager, callback: (Token) -> Unit) {
            if (fragmentManager.findFragmentByTag(TAG) == null) {
                val dialog = TokenSearchDialog()
                dialog.tokenOnClick = callback
                dialog.show(fragmentManager, TAG)
            }
        }
    }
}
