/*
 * Lets the user choose which tokens are hidden for a profile, listing every stored token grouped
 * by chain with a search filter. The hidden token codes live in an in-memory set that is loaded
 * lazily from the resolved profile. Tapping a cell flips a code in that set and redraws the
 * current filter. onPause writes the set back as a comma-separated string and posts
 * HiddenChangedEvent. sortedTokens is built once in reloadList, and filterTokens only derives
 * cells from it.
 */
package app.tokenlist

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseRxDialogFragment
import com.fenbefen.wallet.model.Profile
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.view.customviews.EmptyRecyclerView
import app.config.AppFlags
import app.extensions.hide
import app.order.lending.ShowHideTokenCell
import app.wallet.tokens.TokenListFragment
import org.greenrobot.eventbus.EventBus

class HiddenTokenFragment : BaseRxDialogFragment() {
    private val sortedTokens = mutableListOf<Token>()

    companion object {
        // Stores the profile under its class name, which is the key currentProfile reads back.
        fun newInstance(profile: Profile): HiddenTokenFragment {
            return HiddenTokenFragment().also {
                it.arguments = Bundle().also { b ->
                    b.putParcelable(Profile::class.java.name, profile)
                }
            }
        }
    }

    // Profile that holds the hidden-token setting for the profile passed in the arguments
    private val currentProfile: Profile by lazy {
        // Both !! throw if the argument is missing or no profile is found. When
        // sameTokenHiddenSettingWithProfileId is set, the setting is read from and written to that
        // other profile.
        val profile = requireArguments().getParcelable<Profile>(Profile::class.java.name)!!
        Profile.findById(profile.sameTokenHiddenSettingWithProfileId ?: profile.id)!!
    }

    // Hidden tokens cache
    private val hiddenTokens: MutableSet<String> by lazy {
        // Copied into a mutable set, so toggles change only this cache until onPause saves it.
        currentProfile.hiddenTokenSet().toMutableSet()
    }

    //region LifeCycle
    override fun getLayoutId(): Int {
        return if (AppFlags.isProUser())
            R.layout.fragment_add_remove_wallet_pro
        else
            R.layout.fragment_add_remove_wallet
    }

    override fun onContextReady(context: Context) {
        reloadList()

        view!!.findViewById<View>(R.id.save).hide()

        view!!.findViewById<TextView>(R.id.edtSearch).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val query = s.toString().trim()
                filterTokens(query)
            }
        })

        view!!.findViewById<EmptyRecyclerView>(R.id.list)
            .setOnCellClickListener { token: Token -> toggleHidden(token) }
    }

    override fun onPause() {
        currentProfile.update {
            // Inside update, the bare hiddenTokens is the profile's field, so the fragment's set
            // has to be qualified with this@HiddenTokenFragment.
            hiddenTokens = this@HiddenTokenFragment.hiddenTokens.joinToString(",")
        }
        // Posted on every pause, whether or not anything changed.
        EventBus.getDefault().post(TokenListFragment.HiddenChangedEvent)
        super.onPause()
    }

    //endregion

    //region Actions
    private fun loadTokensGrouped() {
        sortedTokens.clear()
        val tokens = Token.findAll()

        // Example: ETH and BTC groups whose chain tokens both have priority 5, and an XYZ group
        // with no token of that code, come out in the order BTC, ETH, XYZ. Equal priorities fall
        // back to alphabetical order, and the missing token counts as -1.
        val groupedTokens = tokens.groupBy { it.chain }

        // The thenBy tie-break is needed because the sorted map treats comparator ties as the same
        // key. Without it, two chains with equal priority would collapse into one entry and a
        // group would be lost.
        val sortedGroups = groupedTokens.toSortedMap(PriorityComparator<String>().thenBy { it })
        // Within each group, the chain's own token comes first and the rest follow by descending
        // priority.
        val orderedTokens = sortedGroups.entries.flatMap { (_, tokens) ->
            tokens.sortedWith(FallbackComparator(ChainComparator()))
        }

        sortedTokens.addAll(orderedTokens)
    }

    private fun toggleHidden(token: Token) {
      // Adds or removes the code, then reapplies the current search text so the list keeps its
      // filter while the cells show the change.
      if(hiddenTokens.contains(token.code)){
          hiddenTokens.remove(token.code)
      } else {
          hiddenTokens.add(token.code)
      }
        val query = view!!.findViewById<EditText>(R.id.edtSearch).text.toString().trim()
        filterTokens(query)
    }

    private fun reloadList() {
        loadTokensGrouped()
        // An empty query matches every token, so the first render shows the full grouped list.
        filterTokens("")
    }

    private fun filterTokens(query: String) {
        // Cells are rebuilt on every call with the current hiddenTokens, which is how a toggle
        // becomes visible.
        val visibleTokens = sortedTokens
            .filter { token ->
                token.name.contains(query, ignoreCase = true) ||
                        token.code.contains(query, ignoreCase = true) ||
                        token.symbol.contains(query, ignoreCase = true)
            }
            .map { ShowHideTokenCell(it, hiddenTokens) }

        view!!.findViewById<EmptyRecyclerView>(R.id.list).setCells(visibleTokens)
    }
    //endregion


}
