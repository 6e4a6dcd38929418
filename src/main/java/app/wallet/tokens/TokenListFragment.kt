/*
 * Shows a searchable, sorted list of wallet tokens, with an optional fear-and-greed cell on top,
 * and reloads prices and balances on start, on swipe, on refresh events and when the network
 * reconnects. loadTokenPrices seeds cells from Token.findAll, fetches prices and then balances,
 * and merges the results into that list. It then hands off to loadTokenList, which gets the
 * fear-and-greed range from cache or network, posts the total balance, sorts and rebuilds the
 * cells. The shared isRefreshing flag blocks overlapping loads; it is cleared in loadTokenList's
 * callback or by a refresh event. Event bus handlers, live between onViewCreated and
 * onDestroyView, add or remove custom tokens and reapply hidden-token filtering.
 */
package app.wallet.tokens

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.extensions.resolveThemeAttr
import app.extensions.showError
import app.extensions.updateObject
import app.settings.ActivityTracker
import app.settings.registerEventBus
import app.settings.unregisterEventBus
import app.token.CustomTokenEvent
import app.setup.ViewIds
import app.config.AppFlags
import app.config.CoinType
import app.home.cells.FearGreedCell
import app.home.cells.TokenCell
import app.midas.api.MidasApi
import app.bnb.api.EosApi
import app.wallet.EosWallet
import app.wallet.NetworkWallet
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseRxDialogFragment
import com.fenbefen.wallet.model.WalletInfo
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.screen.coindetail.EosCreateAccountActivity
import com.fenbefen.wallet.screen.coindetail.TokenDetailActivity
import com.fenbefen.wallet.view.customviews.EmptyRecyclerView
import io.reactivex.Single
import livedata.AppEventHub
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import profile.ProfileManager
import wallet.blockchain.BlockchainService
import wallet.model.ClassifiedRange
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Calendar
import java.util.Collections

class TokenListFragment : BaseRxDialogFragment() {

  /**
   * Its classifiedRange decides whether fetchFearAndGreed goes to the network, and when non-null
   * the cell is put at position 0 after every rebuild.
   */
  private var fearAndGreed: FearGreedCell? = null
  /**
   * Replaced wholesale by setTokens and sorted in place by sortTokens; filtering reads it but
   * never changes it.
   */
  private var tokens = mutableListOf<Token>()
  /**
   * Set at the start of loadTokenPrices and cleared only by setRefreshing(false), so repeat calls
   * in between do nothing.
   */
  private var isRefreshing = false

  /**
   * Empty means no search filtering in updateTokenCells.
   */
  var searchQuery: String = ""
    private set

  override fun getLayoutId() = R.layout.fragment_transactions

  override fun onContextReady(context: Context) {
    val isPro = AppFlags.isProUser()

    // Pro users keep the default divider color.
    if (!isPro) {
      requireView().findViewById<EmptyRecyclerView>(ViewIds.recyclerView)
        .setDividerColor(context.resolveThemeAttr(R.attr.secondary_light))
    }

    requireView().findViewById<EmptyRecyclerView>(ViewIds.recyclerView)
      .setHasFixedSize(true)

    requireView().findViewById<EmptyRecyclerView>(ViewIds.recyclerView)
      .setShowAdBanner(false)

    view?.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh)
      ?.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
        android.R.color.holo_orange_light, android.R.color.holo_red_light)

    // Clears the flag and disposes pending requests before reloading, so the isRefreshing guard in
    // loadTokenPrices does not swallow this refresh.
    AppEventHub.refreshEvents().observe(viewLifecycleOwner, Observer { setRefreshing(false); disposables.clear(); loadTokenPrices() })

    requireView().findViewById<EmptyRecyclerView>(ViewIds.recyclerView)
      .addOnScrollListener(object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
          super.onScrollStateChanged(recyclerView, newState)
          // Only the start of a user drag is reported, not settling or idle states.
          if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
            ActivityTracker.onUserScroll(requireActivity())
          }
        }
      })

    view?.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh)
      ?.setOnRefreshListener { loadTokenPrices() }

    loadTokenPrices()
  }

  /**
   * Re-filters the tokens already held, with no network request.
   */
  fun updateSearchQuery(query: String) {
    searchQuery = query
    updateTokenCells()
  }

  fun setFearAndGreed(fearAndGreed: FearGreedCell?) {
    this.fearAndGreed = fearAndGreed
  }

  /**
   * Keeps the caller's list itself, so the later in-place sort also reorders that list.
   */
  fun setTokens(tokens: MutableList<Token>) {
    this.tokens = tokens
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // Registration is tied to the view's lifetime because the handlers call requireView.
    registerEventBus()
  }

  override fun onDestroyView() {
    unregisterEventBus()
    super.onDestroyView()
  }

  @Subscribe
  fun onCustomTokenEvent(event: CustomTokenEvent) {
    val token = event.token

    // Deletion removes matching custom-token cells by code, ignoring case, straight from the
    // RecyclerView.
    if (event.action == "deleteCustomToken") {
      val cellsToRemove = requireView().findViewById<EmptyRecyclerView>(ViewIds.recyclerView)
        .allCells

        .filter { cell -> (cell.item as? Token)?.isCustomToken == true && (cell.item as Token).code.equals(token.code, true) }

      cellsToRemove.forEach { cell -> requireView().findViewById<EmptyRecyclerView>(ViewIds.recyclerView).removeCell(cell) }
    } else if (event.action == "addCustomToken") {
      // Relies on Token equality, so a token already present is not added twice; otherwise the
      // whole list is re-sorted and redrawn.
      if (!tokens.contains(token)) {
        tokens.add(token)
        loadTokenList(tokens)
      }
    }
  }

  /**
   * Being sticky, the last connectivity event is delivered on registration, so a connected state
   * starts a load at once.
   */
  @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
  fun onEvent(connectionEvent: NetworkChangedEvent) {
    if (connectionEvent.isConnected) loadTokenPrices()
  }

  @Subscribe
  fun onTokenHiddenChanged(event: HiddenChangedEvent) {
    updateTokenCells()
  }

  private fun updateEosAddress() {
    EosApi(EosWallet.privateKey)
      .getAccountName(WalletAddressErrorHandler.instance)
  }

  private fun loadTokenPrices() {
    if (isRefreshing) return

    setRefreshing(true)

    val allTokens = Token.findAll()
    val recyclerView = requireView().findViewById<EmptyRecyclerView>(ViewIds.recyclerView)

    // Cells are seeded only when the list is empty, so a refresh keeps the current rows on screen
    // until new data arrives.
    if (recyclerView.isEmpty()) {
      val initialCells = allTokens.map { TokenCell(it) }
      recyclerView.setCells(initialCells)
    }

    // Prices are requested first and balances only after they succeed; the balance result is what
    // gets merged below.
    val request = MidasApi.getPrices(allTokens)
      .flatMap { BlockchainService.observeBalances(emptyArray<String>(), isWatchWallet = true) }

    subscribeResult(request) { result ->
      result.exceptionOrNull()?.showError(childFragmentManager)?.also { loadTokenList(allTokens) }
      result.onSuccess {
        it.forEach { fetchedToken ->
          val existingToken = allTokens.getOrNull(allTokens.indexOf(fetchedToken))
          if (existingToken == null) allTokens.add(fetchedToken)
          else if (fetchedToken.watchAddress == existingToken.watchAddress) {
            existingToken.priceUSD = fetchedToken.priceUSD
            existingToken.priceEth = fetchedToken.priceEth
            existingToken.dailyChange = fetchedToken.dailyChange
            existingToken.balance = fetchedToken.balance
            existingToken.isSyncFail = fetchedToken.isSyncFail
            existingToken.watchAddress = fetchedToken.watchAddress
          } else allTokens.add(fetchedToken)
        }
        loadTokenList(allTokens)
      }
    }
  }

  private fun loadTokenList(tokens: MutableList<Token>) {
    subscribeResult(fetchFearAndGreed()) {
      setRefreshing(false)
      setTokens(tokens)
      postTotalBalanceEvent(tokens)
      sortTokens()
      updateTokenCells()
    }
  }

  private fun fetchFearAndGreed(): Single<ClassifiedRange?> {
    // Reuses the cached range while the current time in seconds is below startTime + endTime; for
    // example, startTime 1000 and endTime 500 keep it until 1500.
    if (fearAndGreed?.classifiedRange != null && ((Calendar.getInstance().getTimeInMillis() / 1000) < fearAndGreed!!.classifiedRange!!.startTime + fearAndGreed!!.classifiedRange!!.endTime)) return Single.just(fearAndGreed!!.classifiedRange!!)

    // A null response clears the cell, so no header row is shown.
    return MidasApi.getFearGreedIndex().doOnSuccess { fearAndGreed -> setFearAndGreed(fearAndGreed?.let { FearGreedCell(it) }) }
  }

  private fun postTotalBalanceEvent(tokens: List<Token>) {
    // Watch-only tokens count toward neither the total nor the average change.
    val nonWatchTokens = tokens.filter { !it.isWatchAddress }
    var balance = BigDecimal.valueOf(0L)

    nonWatchTokens.forEach {
      balance = balance.add(it.balanceByUSD)
    }
    // The percentage is the USD-weighted average of daily changes over non-watch tokens. For
    // example, 300 USD at 10 and 100 USD at -2 give 3000/400 - 200/400 = 7.0.
    val percentChange = if (balance.compareTo(BigDecimal.ZERO) == 0) 0.0
    else {
      var change = BigDecimal.valueOf(0L)
      for (token in nonWatchTokens) {
        val dailyChange = BigDecimal(token.dailyChange.toString())
        val multiplied = dailyChange.multiply(token.balanceByUSD)
        val result = multiplied.divide(balance, 8, RoundingMode.HALF_EVEN)
        change = change.add(result)
      }
      change
    }

    val assetStatistic = WalletFragment.AssetStatistic(balance, percentChange.toDouble())
    EventBus.getDefault().post(assetStatistic)
  }

  private fun updateTokenCells() {
    val hiddenTokens = ProfileManager.getCurrentProfile().hiddenTokenSet()

    // Hidden tokens are matched by code, then the search matches name or symbol, ignoring case.
    val isHiddenTokenFiltered = tokens.filter { !hiddenTokens.contains(it.code) }

    val filteredTokens = isHiddenTokenFiltered.filter {
      searchQuery.isEmpty() ||
        it.name.contains(searchQuery, true) ||
        it.symbol.contains(searchQuery, true)
    }

    val eosToken = filteredTokens.firstOrNull { it.code == CoinType.EOS.name }

    // Looks up the EOS account name when the EOS address length is anything but 12, including
    // empty.
    if (eosToken != null && EosWallet.address.length != 12) updateEosAddress()

    val tokenCells = view?.findViewById<EmptyRecyclerView>(ViewIds.recyclerView)

    // Scrolls to the top before the cells are replaced.
    tokenCells?.layoutManager?.scrollToPosition(0)

    filteredTokens
      .map { token -> TokenCell(token).apply { setOnCellClickListener(com.jaychang.srv.SimpleCell.OnCellClickListener<Token> { openTokenDetail(it) }) } }
      .let { cells -> tokenCells?.setCells(cells) }

    fearAndGreed?.let {
      tokenCells?.addCell(0, it)
    }
  }

  private fun openTokenDetail(token: Token) {
    // A non-empty EOS address whose length is not 12 leads to account creation; an empty one opens
    // the normal detail screen.
    if (token.code == CoinType.EOS.name && EosWallet.address.length > 0 && EosWallet.address.length != 12) {
      EosCreateAccountActivity.start(requireActivity())
    } else TokenDetailActivity.start(requireActivity(), token)
  }

  private fun setRefreshing(refreshing: Boolean) {
    isRefreshing = refreshing
    view?.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh)?.isRefreshing = refreshing
  }

  private fun sortTokens() {
    Collections.sort(tokens) { token1, token2 -> compareTokens(token1, token2) }
  }

  object HiddenChangedEvent

  companion object {

    /**
     * Sorts by USD balance, highest first. On a tie, tokens with a non-empty address come first,
     * then tokens whose sync did not fail, then higher balanceBase, then higher priority. For
     * example, two tokens worth 0 USD where only one has an address put that one first.
     */
    private fun compareTokens(token1: Token, token2: Token): Int {
      if (token1.balanceByUSD == token2.balanceByUSD) {
        val wallet1 = if (token1.isWatchAddress) token1.watchAddress else NetworkWallet.walletFor(token1.chain).address
        val wallet2 = if (token2.isWatchAddress) token2.watchAddress else NetworkWallet.walletFor(token2.chain).address
        if (wallet1.length == 0 && wallet2.length > 0) return 1
        else if (wallet2.length == 0 && wallet1.length > 0) return -1
        else if (token1.isSyncFail && !token2.isSyncFail) return 1
        else if (token2.isSyncFail && !token1.isSyncFail) return -1
        else {
          return if (token1.balanceBase != token2.balanceBase) token2.balanceBase.compareTo(token1.balanceBase)
          else token2.priority.compareTo(token1.priority)
        }
      } else return token2.balanceByUSD.compareTo(token1.balanceByUSD)
    }
  }

  /**
   * Used as the callback of getAccountName: a non-null account name is saved as the EOS wallet's
   * address, and the error argument is not used. The private constructor leaves instance as the
   * only object.
   */
  internal class WalletAddressErrorHandler private constructor() : (String?, Throwable?) -> Unit {
    override fun invoke(auth: String?, error: Throwable?) {
      updateWalletAddress(auth, error)
    }

    fun updateWalletAddress(auth: String?, error: Throwable?) {
      if (auth != null) WalletInfo.findWallet(CoinType.EOS.name)?.updateObject { address = auth }
    }

    companion object {
      val instance = WalletAddressErrorHandler()
    }
  }
}
