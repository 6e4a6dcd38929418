/*
 * Hosts the swap screen for one exchange at a time. onContextReady reads the saved exchange and
 * passes it to setExchange, which sets the portfolio button, the search and coin rows, the saved
 * choice and the header name and logo. setExchange then either starts an activity or swaps the
 * child fragment in R.id.container. Later picks from AppEventHub.selectedExchange take the same
 * path. The search field forwards its text to whichever child fragment is showing, and onResume
 * repeats the portfolio button check.
 */
package app.exchange

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import app.approve.LoadingDialog
import app.config.AppFlags
import app.config.Exchange
import app.extensions.getStringOrDefault
import app.extensions.hide
import app.extensions.show
import app.midas.api.subscribeIoMainResult
import app.drarera.DrareRaLoginDialog
import app.settings.AppPreferences
import app.setup.ViewIds
import app.swap.pairs.ExchangePairFragment
import app.wallet.tokens.PairListFragment
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseFragment
import com.fenbefen.wallet.model.WalletInfo
import com.fenbefen.wallet.screen.exchange.jalveno.JalvenoActivity
import com.fenbefen.wallet.screen.exchange.drarera.DrareRaActivity
import com.fenbefen.wallet.screen.exchange.swft.SwftActivity
import com.fenbefen.wallet.screen.home.PortfolioActivity
import com.fenbefen.wallet.screen.home.swap.binancebridgeswap.BridgeSwapActivity
import livedata.AppEventHub
import drarera.DrareRaService
import wallet.model.Portfolio

/**
 * Shows the chosen exchange. Jalveno, Swft, BinanceBridge and DrareRa open their own screens,
 * while the other exchanges put a child fragment into R.id.container.
 */
class SwapWrapperFragment : BaseFragment() {

  companion object Factory {
    fun create(): SwapWrapperFragment {
      return SwapWrapperFragment()
    }
  }

  /**
   * Set only by setExchange; reading it before the first call throws.
   */
  private lateinit var exchange: Exchange
  /**
   * The lookup runs on every access, so it must come after the view exists. Before that, view is
   * null and the !! throws.
   */
  private val portfolioButton: View
    get() = view?.findViewById<View>(R.id.btnPortfolio)!!

  override fun getLayoutId(): Int {
    return if (AppFlags.isProUser()) R.layout.fragment_swap_wrapper_pro else R.layout.fragment_swap_wrapper
  }

  override fun onContextReady(context: Context) {
    AppPreferences.getString("EXCHANGE_SELECTED", Exchange.Binance.name)
    // Falls back to PancakeSwap when the saved name is not a known exchange
    val exchange: Exchange = try {
      // With nothing saved, the default Binance name parses to Binance; a saved name with no
      // matching entry makes valueOf throw, which gives PancakeSwap.
      Exchange.valueOf(AppPreferences.getString("EXCHANGE_SELECTED", Exchange.Binance.name))
    } catch (t: Throwable) {
      null
    } ?: Exchange.PancakeSwap
    // Runs in onContextReady because setExchange looks up views in the fragment's view.
    setExchange(exchange)

    // Sets visibility from wallets and portfolios only, without the centralized check that
    // setExchange applies; onResume applies the full check again.
    updatePortfolioButton()

    portfolioButton.setOnClickListener {
      openPortfolio(it)
    }
    // The transfer row is looked up in the activity, not in this fragment's view, so the activity
    // layout must contain it.
    requireActivity().findViewById<LinearLayout>(ViewIds.llTransfer)
      .setOnClickListener {
        openTransferDialog(it)
      }


    // Tied to the view lifecycle so the observer goes away with the view. LiveData also sends its
    // current value on subscribe, but not AppEventHub's picks: a new view gets no earlier pick.
    AppEventHub.selectedExchange.observe(viewLifecycleOwner, Observer {
      onExchangeSelected(it)
    })
    setupSearchWatcher()
  }

  private fun setupSearchWatcher() {
    val edtSearch = requireView().findViewById<EditText>(ViewIds.edtSearch)
    edtSearch.addTextChangedListener(object : TextWatcher {
      override fun afterTextChanged(s: Editable?) {
        // The child fragment is looked up on each change, so the full query goes to whatever is
        // showing now; children that are not SearchQueryListener get nothing.
        val fragment = childFragmentManager.findFragmentById(R.id.container)
        (fragment as? SearchQueryListener)?.let {
          it.filterByQuery(edtSearch.text.toString())
        }
      }

      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
      }

      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
      }
    })
  }

  private fun openPortfolio(view: View) {
    PortfolioActivity.start(requireActivity())
  }

  private fun openTransferDialog(view: View) {
    SwapExchangeDialog.show(requireActivity().supportFragmentManager)
  }

  private fun onExchangeSelected(it: Exchange) {
    setExchange(it)
  }

  private fun showFragment(baseFragment: Fragment) {
    // replace removes the previous child, and commit applies it asynchronously.
    childFragmentManager.beginTransaction()
      .replace(R.id.container, baseFragment)
      .commit()
  }

  private fun setExchange(it: Exchange) {
    exchange = it
    // A centralized exchange with at least one wallet or portfolio shows the button; a centralized
    // exchange with neither, or any non-centralized exchange, hides it.
    portfolioButton.visibility = if (exchange.isCentralized()
      && (!WalletInfo.findAllForProfile().isEmpty() || !Portfolio.listForProfile().isEmpty())
    ) View.VISIBLE else View.GONE

    // Both rows are visible only when networkConfig is null; entries that are not exchanges leave
    // both rows as they were.
    if (exchange.isExchange()) {
      requireView().findViewById<View>(ViewIds.rlSearch).visibility =
        if (exchange.networkConfig == null) View.VISIBLE else View.GONE
      requireView().findViewById<View>(ViewIds.llCoin).visibility =
        if (exchange.networkConfig != null) View.GONE else View.VISIBLE
    }

    // Only exchange entries are saved and shown in the header, so the next start restores the last
    // real exchange.
    if (exchange.isExchange()) {
      AppPreferences.putString("EXCHANGE_SELECTED", exchange.name)
      requireActivity().findViewById<TextView>(ViewIds.tvExchangeName).text =
        exchange.displayName
      requireActivity().findViewById<ImageView>(ViewIds.ivExchangeLogo).setImageResource(
        exchange.logoRes
      )
    }

    // Read before the branch so that a child already showing the same screen is kept instead of
    // being rebuilt.
    val fragment: Fragment? = childFragmentManager.findFragmentById(R.id.container)
    // Named exchanges are checked before networkConfig, so they keep their own branch even if they
    // have a network config.
    when {
      // The activity branches leave the child fragment as it is.
      exchange == Exchange.Jalveno -> {
        JalvenoActivity.start(requireContext())
      }
      exchange == Exchange.Swft -> {
        SwftActivity.start(requireContext())
      }
      exchange == Exchange.BinanceBridge -> {
        BridgeSwapActivity.start(requireContext())
      }
      exchange == Exchange.Landafen -> {
        // An existing ExchangePairFragment is kept as it is.
        if (fragment !is ExchangePairFragment) {
          showFragment(ExchangePairFragment.createInstance())
        }
      }
      exchange == Exchange.DrareRa -> {
        // When logged in, the token is refreshed behind a loading dialog and the activity opens
        // after the refresh whether it succeeded or not; when logged out, only the login dialog
        // appears.
        if (DrareRaService.isLoggedIn()) {
          LoadingDialog.obtain(requireActivity()).show()
          DrareRaService.refreshToken()
            .subscribeIoMainResult {
              LoadingDialog.obtain(requireActivity()).dismiss()
              if (it.isSuccess) {
                // The new token is saved only on success.
                DrareRaService.saveToken(it.getOrThrow().getStringOrDefault("csrfToken"))
              }
              DrareRaActivity.start(requireContext())
            }
        } else {
          DrareRaLoginDialog.show(childFragmentManager)
        }
      }
      exchange.networkConfig != null -> {
        // Switching between two exchanges that have a network config replaces the fragment,
        // because the exchange must match.
        if (fragment !is SwapFragment || fragment.exchange != exchange) {
          showFragment(SwapFragment.newInstance(exchange))
        }
      }
      else -> {
        // Every other exchange gets a pair list, which is rebuilt when the exchange differs.
        if (fragment !is PairListFragment || fragment.exchange != exchange) {
          showFragment(PairListFragment.create(exchange))
        }
      }
    }
  }

  override fun onResume() {
    super.onResume()
    // Repeats the check from setExchange so that wallets or portfolios added on another screen
    // show up here; this reads the lateinit exchange.
    portfolioButton.visibility =
      if (exchange.isCentralized() && (!WalletInfo.findAllForProfile().isEmpty() || !Portfolio.listForProfile()
          .isEmpty())
      ) View.VISIBLE else View.GONE
  }

  private fun updatePortfolioButton() {
    // Hidden only when there are no wallets and no portfolios; the exchange type is not checked
    // here.
    if (WalletInfo.findAllForProfile().isEmpty() && Portfolio.listForProfile().isEmpty()) {
      hide(portfolioButton)
    } else {
      show(portfolioButton)
    }
  }
}
