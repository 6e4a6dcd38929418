/*
 * Shows a centered, cancelable search dialog that downloads the CoinGecko coin list, drops coins
 * whose id contains any excluded part, and keeps the rest in coins. Each change to the search
 * field, and the finished download itself, runs filterCoins, which keeps coins matching the
 * lowercased query and orders them with compareByQuery before refilling the list. Tapping a cell
 * dismisses the dialog and opens CoinInfoActivity for that coin.
 */
package app.coingecko.market

import android.graphics.Point
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import app.extensions.addFocusAwareChangeListener
import app.extensions.rxSingle
import app.settings.ActivityTracker
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseActivity
import com.fenbefen.wallet.base.BaseCoroutineFragment
import com.fenbefen.wallet.screen.home.coininfo.coingecko.CoinInfoActivity
import com.fenbefen.wallet.view.customviews.EmptyRecyclerView
import midas.service.coingecko.Coin
import midas.service.coingecko.CoingeckoSDK

class CoinSearchDialog : BaseCoroutineFragment() {

    private val disposables2 = io.reactivex.disposables.CompositeDisposable()
    /**
     * Holds the filtered download; CoinLoadCallback appends to it and filterCoins reads it, so it
     * stays empty until a load succeeds.
     */
    val coins: MutableList<Coin> = mutableListOf()

    override fun getLayoutId(): Int = R.layout.dialog_search_coingecko

    override fun onStart() {
        val dialogWindow = dialog!!.window!!
        val size = Point()
        val windowManager = dialogWindow.windowManager
        val display = windowManager.defaultDisplay
        display.getSize(size)
        setCancelableOnTouchOutside(true)
        setCancelable(true)
        // The width is 70 percent of the display width (1080 px gives 756 px), and the height
        // follows the content.
        dialogWindow.setLayout(
            (size.x * 0.7).toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        dialogWindow.setGravity(Gravity.CENTER)

        // Clearing these flags lets the window take focus and input, so the soft keyboard, forced
        // visible below, can type into the search field.
        dialogWindow.clearFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
        )
        dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)

        super.onStart()
    }

    override fun initViews() {
        requireView().findViewById<EmptyRecyclerView>(R.id.coinList)
            .setOnCellClickListener<Coin> { coin -> onCoinClicked(coin) }

        // The load starts before the text listeners are set; its callback filters with whatever
        // text is in the field when the result arrives.
        loadCoins()

        requireView().findViewById<EditText>(R.id.edtName).addFocusAwareChangeListener(true, SearchTextListener())
        requireView().findViewById<EditText>(R.id.edtName).setOnEditorActionListener(this::onSearchAction)
    }

    override fun onDestroy() {
        disposables2.clear()
        super.onDestroy()
    }

    class Factory(private val fragmentManager: FragmentManager) {

        fun create(): CoinSearchDialog {
            val dialog = CoinSearchDialog()
            // The dialog is shown at once with no tag, so the caller gets one that is already
            // added to the fragment manager.
            dialog.show(fragmentManager, null)

            return dialog
        }
    }

    private fun loadCoins() {
        lifecycleScope.rxSingle {
            // Coins whose id contains one of these parts are left out of the search list
            val excluded = arrayOf("x-short", "x-long", "aave-", "wrapped")
            CoingeckoSDK.instance.getCoinList().filter { coin ->
                !excluded.any { coin.id.contains(it) }
            }
        }.subscribeResult(CoinLoadCallback())
    }

    private fun onCoinClicked(coin: Coin) {
        dismiss()
        CoinInfoActivity.start(requireContext() as BaseActivity, coin)
    }

    private fun onSearchAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            ActivityTracker.hideKeyboard(requireView().findViewById<EditText>(R.id.edtName))
        }
        // Returning false leaves the action unconsumed, so the default editor handling still runs
        // after the keyboard is hidden.
        return false
    }

    fun filterCoins(query: String) {
        // Matching ignores case on name or symbol; an empty query matches every coin, and a coin
        // matched only by its symbol sorts among the rest.
        val filteredCoins = coins.filter { it.name.contains(query, true) || it.symbol.contains(query, true) }
        val sortedCoins = filteredCoins.sortedWith { coin1, coin2 ->
            compareByQuery(query, coin1, coin2)
        }

        requireView().findViewById<EmptyRecyclerView>(R.id.coinList).clearCells()
        requireView().findViewById<EmptyRecyclerView>(R.id.coinList).addCellsFrom(sortedCoins, CoinItemCreator)
    }

    // Exact name matches come first, then names starting with the query, then the rest alphabetically
    private fun compareByQuery(query: String, coin1: Coin, coin2: Coin): Int {
        val name1 = coin1.name.toLowerCase()
        val name2 = coin2.name.toLowerCase()
        return when {
            name1 == query && name2 == query -> 0
            name1 == query -> -1
            name2 == query -> 1
            name1.startsWith(query) && !name2.startsWith(query) -> -1
            !name1.startsWith(query) && name2.startsWith(query) -> 1
            else -> name1.compareTo(name2)
        }
    }

    private object CoinItemCreator : (Coin) -> CoinNameCell {
        override fun invoke(coin: Coin): CoinNameCell {
            return CoinNameCell(coin)
        }
    }

    private inner class CoinLoadCallback : (Result<List<Coin>>) -> Unit {
        override fun invoke(result: Result<List<Coin>>) {
            // On failure nothing changes, so coins and the list stay empty.
            if (result.isSuccess) {
                val coins = result.getOrThrow()

                this@CoinSearchDialog.coins.addAll(coins)

                requireView().findViewById<EmptyRecyclerView>(R.id.coinList).clearCells()
                // Re-applying the current text means a query typed before the download finished
                // still filters the list.
                val query = requireView().findViewById<EditText>(R.id.edtName).text.toString()
                filterCoins(query.toLowerCase())
            }
        }
    }

    private inner class SearchTextListener : (EditText) -> Unit {
        override fun invoke(view: EditText) {
            val query = view.text.toString()
            filterCoins(query.toLowerCase())
        }
    }
}
