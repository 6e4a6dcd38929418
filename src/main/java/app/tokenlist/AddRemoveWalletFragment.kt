/*
 * Lists the wallet networks and custom tokens a user can add to or remove from the current
 * profile, then applies the choice. Tokens are built from the networks and watch-only wallets,
 * ordered, grouped under HD and Non-HD headers, and shown as list cells. Typing in the search box
 * narrows that list. Tapping a cell toggles a token's selection. Saving imports wallets from the
 * stored seed, deletes selected existing wallets, and then closes the activity.
 */
package app.tokenlist

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.TextView

import app.approve.LoadingDialog
import app.approve.PinDialog
import app.config.AppFlags
import app.config.CoinType
import livedata.AppEventHub
import app.midas.api.subscribeIoMainResult
import app.order.lending.CustomTokenCell
import app.order.lending.TokenCoinCell
import app.order.lending.TokenHeaderCell
import app.order.lending.TokenRemoveCell
import app.settings.CipherHelper
import app.settings.ConfigKey
import app.settings.registerEventBus
import app.settings.unregisterEventBus
import app.token.CustomTokenEvent
import app.wallet.NetworkWallet
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseFragment
import com.fenbefen.wallet.model.WalletInfo
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.view.customviews.EmptyRecyclerView
import io.reactivex.Single
import org.greenrobot.eventbus.Subscribe
import wallet.model.SeedInfo
import java.util.Locale

class AddRemoveWalletFragment : BaseFragment() {
    /**
     * The currently shown slice of allTokens, header rows included. It is rebuilt by reloadTokens
     * and by each search.
     */
    private val visibleTokens: MutableList<Token> = arrayListOf()
    /**
     * Set only by loadTokens, which onContextReady reaches through reloadTokens before any click
     * or search can read it.
     */
    private lateinit var allTokens: MutableList<Token>

    /**
     * After the watch-only entries are added, the list is sorted so that a token whose chain has a
     * wallet address comes first. For example, two addressed tokens with priorities 5 and 2 get
     * keys -5 and -2, so priority 5 comes first.
     */
    private fun loadTokens() {
        val wList = WalletInfo.findAllForProfile().filter { it.isWatchOnly() }
        // Only top-level networks are kept. Without a stored seed, a network is listed only if a
        // wallet for it already exists.
        allTokens = NetworkWallet.getAllNetworks()
          .filter { it.parentCoin == null }
          .filter { currentSeedWord() != null || WalletInfo.findWallet(it.name) != null }
          .mapNotNull { Token.findByCode(it.name) }
          .toMutableList()

        // Each watch-only wallet adds a token that carries its address, so it can be told apart
        // from the plain chain token.
        for (wallet in wList) {
            val watchToken = Token.findByCode(wallet.network ?: "")
            watchToken?.watchAddress = wallet.address ?: ""
            watchToken?.let {
                val chains = allTokens.filter { t -> t.chain == watchToken.chain }
                // If no token of this chain is listed yet, a plain entry for the network is added
                // as well, so the chain appears both as a normal token and as a watch entry.
                if (chains.isEmpty()) {
                    Token.findByCode(wallet.network ?: "")?.let { t -> allTokens.add(t) }

                }
                allTokens.add(watchToken)
            }
        }
        /* Tokens without an address go last, then by descending priority */
        allTokens = allTokens.sortedWith(
          compareBy(
            { NetworkWallet.walletFor(it.chain).address.isEmpty() },
            { with(it.priority) { -this } }
          )
        ).toMutableList()
    }

    /**
     * Decrypted once per fragment and shared by currentSeedWord, groupTokens and loadTokens.
     */
    private val seedWord by lazy {
        SeedInfo.findFirst()?.seedWord?.let { CipherHelper.decrypt(it) }
    }

    /**
     * A selected token either adds or removes a wallet, depending on whether its chain already has
     * an address.
     */
    private fun applySelection() {
        val seedWord = SeedInfo.findFirst()?.seedWord?.let { if (it.isEmpty()) null else CipherHelper.decrypt(it) }
        LoadingDialog.obtain(requireContext()).show()
        // These are selected chains with no wallet yet. Each becomes a pending import from the
        // lower-cased mnemonic.
        val importWallets = allTokens.filter {
            it.isSelected && !it.isWatchAddress && NetworkWallet.walletFor(it.chain).address.isEmpty()
        }.map { token ->
            seedWord?.let {
                CoinType.valueOf(token.chain).networkParams.importMnemonic(it.lowercase(Locale.getDefault()))
            }
        }

        // Selected watch entries delete only the watch-only wallet that matches their chain and
        // address.
        allTokens.filter { it.isSelected && it.isWatchAddress }.forEach {
            WalletInfo.findWallet(it.chain, it.watchAddress)?.delete()
        }
        // These deletions run at once, before the imports below have finished.
        allTokens.filter { it.isSelected && !it.isWatchAddress && NetworkWallet.walletFor(it.chain).address.isNotEmpty() }.forEach {
            WalletInfo.findWallet(it.chain)?.delete()
        }

        // Single.merge runs every import, and toList waits for all of them before the result
        // handler runs.
        Single.merge(importWallets).toList().let { obs ->
            obs.subscribeIoMainResult {
                it.exceptionOrNull()?.printStackTrace()
                if (it.isSuccess) {
                    // Wallets are persisted only when every import succeeded. On failure, the
                    // trace is printed and nothing is saved.
                    for (wallet in it.getOrThrow()) {
                        wallet.persist()
                    }
                }
                // The dialog is dismissed and the screen closed whether the imports succeeded or
                // failed.
                LoadingDialog.obtain(requireContext()).dismiss()
                activity?.finish()
                AppEventHub.getTrigger().setValue(true)
            }
        }
    }

    /**
     * A PIN is asked only when a non-watch token is selected. Removing watch-only entries alone
     * skips the prompt.
     */
    private fun onSaveClick(view: View) {
        if (allTokens.any { it.isSelected && !it.isWatchAddress }) {
            PinDialog.show(requireActivity()) {
                if (it) {
                    applySelection()
                }
            }
        } else {
            applySelection()
        }
    }

    /**
     * The click listener is rebound on every refresh, so it holds the current seed state.
     */
    private fun updateCellList() {
        val seedWord = SeedInfo.findFirst()?.seedWord?.let { if (it.isEmpty()) null else CipherHelper.decrypt(it) }
        val hasNoSeedWord = seedWord.isNullOrEmpty()
        bindCellClicks(hasNoSeedWord)
        requireView()
          .findViewById<EmptyRecyclerView>(R.id.list)
          .setCells(visibleTokens.map {
              // The order of these branches matters. A custom-priority token becomes a removable
              // cell even if it has a symbol, and rows without a symbol or that code become header
              // cells.
              when {
                  it.priority == Token.PRIORITY_CUSTOM -> TokenRemoveCell(it)
                  it.symbol.isNotEmpty() -> TokenCoinCell(it, hasNoSeedWord)
                  it.code == "1000000000" -> CustomTokenCell(it)
                  else -> TokenHeaderCell(it)
              }
          })
    }

    private fun bindCellClicks(hasNoSeedWord: Boolean) {
        requireView()
          .findViewById<EmptyRecyclerView>(R.id.list)
          .setOnCellClickListener { token: Token ->
            onCellClicked(hasNoSeedWord, token)
        }
    }

    private fun onCellClicked(hasNoSeedWord: Boolean, token: Token) {
        // Only tokens with a symbol can be toggled
        if (token.symbol.isNotEmpty()) {
            // Without a seed, a chain with no wallet cannot be imported, so its cell ignores taps.
            // Watch entries stay toggleable.
            if (NetworkWallet.walletFor(token.chain).address.isEmpty() && hasNoSeedWord && !token.isWatchAddress) return
            token.isSelected = !token.isSelected
            requireView().findViewById<EmptyRecyclerView>(R.id.list).adapter?.notifyDataSetChanged()

            // Save stays enabled only while at least one token is selected.
            requireView()
              .findViewById<Button>(R.id.save).isEnabled = allTokens.any { it.isSelected }
        }
    }

    override fun getLayoutId(): Int {
        // The layout depends on whether the user is a pro user.
        return if (AppFlags.isProUser()) R.layout.fragment_add_remove_wallet_pro else R.layout.fragment_add_remove_wallet
    }

    override fun onContextReady(context: Context) {
        reloadTokens()
        requireView().findViewById<Button>(R.id.save).setOnClickListener {
            onSaveClick(it)
        }
        requireView().findViewById<TextView>(R.id.edtSearch).addTextChangedListener(object :
          TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // The query matches name, code or symbol, ignoring case, and the matches are regrouped
            // so headers stay in place.
            override fun afterTextChanged(s: Editable?) {
                val query = s.toString().trim()
                visibleTokens.clear()
                allTokens
                  .filter {
                      it.name.contains(query, ignoreCase = true) || it.code.contains(
                        query,
                        ignoreCase = true
                      ) || it.symbol.contains(query, ignoreCase = true)
                  }
                  .let(::groupTokens)
                  .also { visibleTokens.clear() }
                  .also { visibleTokens.addAll(it) }
                updateCellList()
            }
        })
    }

    /**
     * Splits tokens into HD and Non-HD groups and puts a header row before each group that is not
     * empty. An empty input gives an empty list.
     */
    fun groupTokens(tList: List<Token>): List<Token> {
        val tokens = mutableListOf<Token>()
        val hdTokens = mutableListOf<Token>()
        val nonHDTokens = mutableListOf<Token>()
        val discardTokens = ConfigKey.coin_delist.getStringList()

        tList.forEach { token ->
            WalletInfo.findWallet(token.chain)?.let { wallet ->
                if (currentSeedWord()?.equals(wallet.getSeedWordPlain(), ignoreCase = true) == true) hdTokens.add(token) else nonHDTokens.add(token)
            } ?: run {
                // A chain with no wallet is still offered under HD unless it appears in the delist
                // setting.
                if (!discardTokens.contains(token.chain)) {
                    hdTokens.add(token)
                }
            }
        }

        // Example: two tokens whose wallets share the current seed and one token from another seed
        // give HD header, two tokens, Non-HD header, one token.
        if (hdTokens.size > 0) {
            tokens.add(Token(0, "", "HD Wallet"))
            tokens.addAll(hdTokens)
        }
        if (nonHDTokens.size > 0) {
            tokens.add(Token(0, "", "Non-HD Wallet"))
            tokens.addAll(nonHDTokens)
        }
        return tokens
    }

    fun currentSeedWord(): String? {
        return seedWord
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered here and unregistered in onDestroy, so CustomTokenEvent reaches this fragment
        // for its whole life.
        registerEventBus()
    }

    private fun reloadTokens() {
        loadTokens()
        visibleTokens.clear()
        visibleTokens.addAll(groupTokens(allTokens))

        updateCellList()
    }

    override fun onDestroy() {
        unregisterEventBus()
        super.onDestroy()
    }

    @Subscribe
    fun onAddCustomToken(event: CustomTokenEvent) {
        // A newly added custom token rebuilds the full list and drops any active search filter.
        reloadTokens()
    }
}
