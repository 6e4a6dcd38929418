/*
 * Shows the user's custom tokens with an "add custom token" entry at the end, filters them with a
 * search box, and lets the user remove a token or open the add screen. Every refresh follows the
 * same path: loadAllTokens fills allTokens from Token.findCustomTokens, visibleTokens is rebuilt
 * from that list (or a filtered part of it) plus the placeholder, and updateCells turns each entry
 * into a cell. The fragment listens on EventBus from onCreate to onDestroy, so a CustomTokenEvent
 * reloads the list. It also posts that event itself when a token is removed.
 */
package app.tokenlist

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseFragment
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.screen.addtoken.AddCustomTokenActivity
import com.fenbefen.wallet.view.customviews.EmptyRecyclerView
import app.approve.AlertDialogFragment
import app.approve.DialogType
import app.config.AppFlags
import app.extensions.deleteFromRealmSafely
import app.extensions.update
import app.order.lending.CustomTokenCell
import app.order.lending.TokenCoinCell
import app.order.lending.TokenHeaderCell
import app.order.lending.TokenRemoveCell
import app.settings.registerEventBus
import app.settings.unregisterEventBus
import app.token.CustomTokenEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class CustomTokenFragment : BaseFragment() {

    //region Variables
    private lateinit var allTokens :List<Token>
    /**
     * Backing list for the cells on screen; it is always cleared and refilled before updateCells
     * and never edited in place.
     */
    private val visibleTokens = mutableListOf<Token>()
    //endregion

    //region LifeCycle
    override fun getLayoutId(): Int {
        // Both layouts must supply the save, edtSearch and list views that this fragment looks up
        // with view!!.
        return if (AppFlags.isProUser())
            R.layout.fragment_add_remove_wallet_pro
        else
            R.layout.fragment_add_remove_wallet
    }

    override fun onContextReady(context: Context) {
        loadAllTokens()
        visibleTokens.clear()
        visibleTokens.addAll(withAddTokenItem(allTokens))
        updateCells()

        // Hidden because a removal is applied as soon as the dialog's OK is pressed, so nothing is
        // left to save.
        view!!.findViewById<View>(R.id.save).visibility = View.GONE
        view!!.findViewById<TextView>(R.id.edtSearch).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Matching ignores case and checks name, code or symbol. An empty query matches
                // every token because contains("") is true. The placeholder is appended after
                // filtering, so it stays visible for any query.
                val query = s.toString().trim()

                visibleTokens.clear()
                val filteredList = allTokens
                    .filter { token ->
                        token.name.contains(query, ignoreCase = true) ||
                                token.code.contains(query, ignoreCase = true) ||
                                token.symbol.contains(query, ignoreCase = true)
                    }
                visibleTokens.clear()
                visibleTokens.addAll(withAddTokenItem(filteredList))
                updateCells()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    /**
     * Appends a placeholder token labelled with the add-custom-token string. updateCells and
     * onCellClickHandler recognise it only by a code equal to "1000000000".
     */
    fun withAddTokenItem(token: List<Token>) : List<Token> {
        return (token +  Token(1000000000, "", getString(R.string.add_custom_token))).toMutableList()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registerEventBus()
    }

    override fun onDestroy() {
        unregisterEventBus()
        super.onDestroy()
    }
    //endregion

    //region EventListener

    @Subscribe
    fun onAddCustomToken(event: CustomTokenEvent) {
        // Reloads from storage and shows the full custom list, whatever text is still in the
        // search box.
        loadAllTokens()
        visibleTokens.clear()
        visibleTokens.addAll(withAddTokenItem(allTokens))
        updateCells()
    }

    //endregion

    //region Action
    private fun loadAllTokens() {
       allTokens = Token.findCustomTokens()
        Token.findCustomTokens()
    }

    private fun updateCells() {
        val listView = view!!.findViewById<EmptyRecyclerView>(R.id.list)

        // The click listener is set again on every refresh and replaces the previous one.
        listView.setOnCellClickListener { item: Token -> onCellClickHandler(item) }

        listView.setCells(visibleTokens
            .map { loadTokenInfo ->
                    when {
                        // Branch order matters: a PRIORITY_CUSTOM token always gets a removable
                        // cell, even if it has a symbol. The "1000000000" code check is reached
                        // only when the symbol is empty, and anything else becomes a header cell.
                        loadTokenInfo.priority == Token.PRIORITY_CUSTOM  ->
                            TokenRemoveCell(loadTokenInfo)
                        loadTokenInfo.symbol.isNotEmpty() ->
                            TokenCoinCell(loadTokenInfo)
                        loadTokenInfo.code == "1000000000" ->
                            CustomTokenCell(loadTokenInfo)
                         else ->
                             TokenHeaderCell(loadTokenInfo)
                    }
                })

    }

    private fun onCellClickHandler(item: Token) {
        // Only custom-priority tokens and the placeholder react to clicks; other cells do nothing.
        if (item.priority == Token.PRIORITY_CUSTOM) {
            AlertDialogFragment.Builder(childFragmentManager)
                .setType(DialogType.WARNING)
                .setMessage(getString(R.string.remove_custom_token, item.name))
                .addButton(getString(R.string.btn_ok)) {
                    // EventBus's default posting mode delivers synchronously, so this fragment's
                    // own onAddCustomToken reloads before the change is made. The reload below
                    // then shows the result of the deletion or the priority change.
                    EventBus.getDefault().post(CustomTokenEvent(item, "deleteCustomToken"))
                    // A hash of 0 deletes the record. Any other hash keeps the record and only
                    // sets its priority to 0.
                    if(item.hash == 0L){
                        item.deleteFromRealmSafely()
                    } else {
                        item.update { priority = 0 }
                    }
                    loadAllTokens()
                    visibleTokens.clear()
                    visibleTokens.addAll(withAddTokenItem(allTokens))
                    updateCells()
                }
                .addButton(getString(R.string.btn_cancel))
                .build()
        }else if (item.code == "1000000000"){
            AddCustomTokenActivity.start(requireContext())
        }
    }
    //endregion
}
