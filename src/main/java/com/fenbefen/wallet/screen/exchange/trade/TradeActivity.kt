/*
 * Runs a trading screen for one market on one exchange. initViews builds quoteToken from
 * market.tokenFrom and baseToken from market.tokenTo, then loads balances, the fee, the market
 * price and open orders through exchangeApi. While the screen is resumed, it polls the order book
 * every two seconds. The price, amount and total fields recompute one another as the user types,
 * and the percent buttons fill them from the balance of the selected side. The buy/sell side is
 * held only as the clickable state of the two tab views, read through isBuy, and almost every
 * update method branches on it. onPlaceOrder validates the fields for the current orderType, sends
 * the order, then refreshes prices, orders and balances; deposit and withdraw run through a token
 * picker, chain selection and a deposit address lookup.
 */
package com.fenbefen.wallet.screen.exchange.trade

import app.order.lending.DropDownAdapter
import app.order.lending.OrderListAdapter
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import exchange.bitfinex.BitfinexExchange
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseActivity
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.model.vinex.DepositAddress
import com.fenbefen.wallet.model.vinex.Market
import com.fenbefen.wallet.model.vinex.MarketPrice
import com.fenbefen.wallet.model.vinex.Order
import com.fenbefen.wallet.screen.send.SendTokenActivity
import com.fenbefen.wallet.view.customviews.GradientTextView
import com.fenbefen.wallet.view.customviews.MDButton
import app.config.AppFlags
import app.config.CoinType
import app.config.Exchange
import app.approve.AlertDialogFragment
import app.approve.DialogType
import app.approve.LoadingDialog
import exchange.Exchange as DepositAddressProvider
import app.extensions.addFocusAwareChangeListener
import app.extensions.capitalize
import app.extensions.formatDecimal
import app.extensions.formatFloor
import app.extensions.formatWithUnit
import app.extensions.getDecimalValue
import app.extensions.getDecimalValueOrNull
import app.extensions.getErrorMessage
import app.extensions.getThemeColor
import app.extensions.hide
import app.extensions.isNonZero
import app.extensions.isZero
import app.extensions.logError
import app.extensions.safeDivide
import app.extensions.setDecimalFilter
import app.extensions.show
import app.extensions.showMessageDialog
import app.extensions.toBigDecimalOrZero
import gradient.GradientBuilder
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.zipWith
import io.reactivex.schedulers.Schedulers
import java.math.BigDecimal
import java.math.BigInteger
import java.math.MathContext
import java.util.Locale
import java.util.concurrent.TimeUnit
import adapter.ItemClickListener as OnItemClickListener
import wallet.model.ForceRefreshEvent
import wallet.model.PaymentRequest
import wallet.model.Portfolio
import app.orderlist.BottomSheetDialog
import app.orderlist.OrderBookAdapter
import app.orderlist.OrderDetailDialog
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import app.midas.api.subscribeIoMainResult
import app.settings.ActivityTracker
import app.settings.ToastHelper
import app.settings.registerEventBus
import app.settings.unregisterEventBus
import app.wallet.NetworkWallet

class TradeActivity : BaseActivity() {

    /**
     * Read from the extra keyed by Market's class name, which start writes. If the extra is
     * missing, a NullPointerException is thrown whose message is the extras text (or the data
     * string), so nothing on this screen runs without a market.
     */
    private val market: Market by lazy {
        val intent = intent
        intent.getParcelableExtra<Market>(Market::class.java.name)
            ?: throw NullPointerException(intent.extras?.toString() ?: intent.dataString)
    }
    /**
     * The exchange travels as its enum ordinal. The default -1 maps to null and the !! throws; any
     * other value indexes Exchange.values(), so ordinal 2 gives the third constant.
     */
    private val exchange: Exchange by lazy {
        intent.getIntExtra(Exchange::class.java.name, -1).let {
            when (it) {
                -1 -> null
                else -> Exchange.values()[it]
            }
        }!!
    }
    /**
     * The exchange's accountProvider, bound on first use to the latest enabled portfolio whose
     * type matches exchange.name. It throws if the exchange has no provider. onDestroy disposes
     * it.
     */
    private val exchangeApi by lazy {
        exchange.accountProvider!!.apply {
            setAccount(Portfolio.findLatestEnabledByType(exchange.name))
        }
    }
    /**
     * The labels are in the same order as exchange.orderTypes, and the spinner adapter shows them
     * in that order.
     */
    private val orderTypeNames by lazy {
        exchange.orderTypes.map {
            it.label
        }
    }

    /**
     * Handle to the polling stream started by startPriceRefresh; cancelPriceRefresh disposes it
     * and sets it back to null.
     */
    private var priceSubscription: Disposable? = null
    /**
     * Order book entries from the latest poll. Each tick replaces the contents, and
     * updateOrderBook may append buy placeholders to this same list.
     */
    private var marketPrices = mutableListOf<MarketPrice>()
    /**
     * onTabClick makes the tapped tab non-clickable, so the sell tab being clickable means the buy
     * tab is selected.
     */
    val isBuy: Boolean
        get() = findViewById<TextView>(R.id.tvSell).isClickable
    /**
     * Changed only by the spinner; when the spinner is hidden, this initial value is kept.
     */
    private var orderType = Order.OrderType.LIMIT
    /**
     * Set once by loadMarketPrice and used as the price of market orders; it stays zero if that
     * request fails.
     */
    private var marketPrice = BigDecimal.ZERO
    /**
     * A fraction, not a percent: 0.002 is shown as 0.200 after multiplying by 100. It stays zero
     * until getTradingFee returns.
     */
    private var tradingFee = BigDecimal.ZERO
    /**
     * A local Token built in initViews from market.tokenFrom. loadBalances copies the fetched
     * balance and decimals into it, and a buy spends it.
     */
    private lateinit var quoteToken: Token
    private lateinit var baseToken: Token
    /**
     * Created in setupOrderBook; updateOrderBook feeds it on every poll, so setupOrderBook must
     * run first.
     */
    private lateinit var orderBookAdapter: OrderBookAdapter

    /**
     * A limit order must pass four checks in order: price and amount are non-zero, the spend fits
     * the balance, and the amount is a whole multiple of lotSize. A market order only needs a
     * non-zero quantity. Every rejection shows a toast and returns before the loading dialog
     * appears.
     */
    private fun onPlaceOrder() {
        val price: BigDecimal
        val amount: BigDecimal

        if (orderType == Order.OrderType.LIMIT) {
            price = findViewById<TextInputEditText>(R.id.edtPrice).getDecimalValue()
            amount = findViewById<TextInputEditText>(R.id.edtAmount).getDecimalValue()
            if (price.isZero() || amount.isZero()) {
                ToastHelper.showMessage(getString(R.string.msg_invalid_price_and_amount))
                return
            }
            // A buy spends the quote token (quoteToken, tokenFrom), so the total is checked. A sell
            // spends the base token (baseToken, tokenTo), so the amount is checked.
            if (isBuy && findViewById<TextInputEditText>(R.id.edtTotal).getDecimalValue() > quoteToken.balanceBase) {
                ToastHelper.showMessage(getString(R.string.txt_insufficient_balance))
                return
            }
            if (!isBuy && findViewById<TextInputEditText>(R.id.edtAmount).getDecimalValue() > baseToken.balanceBase) {
                ToastHelper.showMessage(getString(R.string.txt_insufficient_balance))
                return
            }
            if (lotSize().isNonZero()) {
                // lotSize is a power of ten, so the quotient always terminates and divide without
                // a MathContext gives an exact result.
                val div = amount.divide(lotSize())
                // compareTo ignores scale, so 123.00 equals 123. With a lot of 0.01, an amount of
                // 1.234 gives 123.4 and is rejected, while 1.23 gives 123 and passes.
                if (div.compareTo(div.toBigInteger().toBigDecimal()) != 0) {
                    ToastHelper.showMessage(
                        getString(
                            R.string.msg_error_amount_must_be_divisible_by,
                            lotSize().formatFloor(amountPrecision()),
                            market.tokenTo?.symbol
                        )
                    )
                    return
                }
            }
        } else {
            // Market order
            price = marketPrice
            // Matches updateOrderTypeFields: a buy on a non-centralized exchange shows only the
            // total field, so its quantity is in the quote token; every other case uses the
            // amount, which is in the base token.
            amount = if (exchange.isCentralized() || !isBuy) {
                findViewById<TextInputEditText>(R.id.edtAmount).getDecimalValue()
            } else {
                findViewById<TextInputEditText>(R.id.edtTotal).getDecimalValue()
            }
            if (amount.isZero()) {
                ToastHelper.showMessage(getString(R.string.msg_error_greater, "0"))
                return
            }
        }

        // Both outcomes of placeOrder dismiss this dialog in the result callback.
        LoadingDialog.obtain(this).show()

        val side = if (isBuy) Order.OrderSide.BUY else Order.OrderSide.SELL
        val order = Order(
            market = market.marketSymbol,
            price = price,
            amount = amount,
            side = side
        ).also { it.type = orderType }

        exchangeApi.placeOrder(order)
            .subscribeIoMainResult {
                LoadingDialog.dismiss(this@TradeActivity)

                // A failure only shows the error message; the fields are left as they are, so the
                // user can retry.
                it.exceptionOrNull().also { ex ->
                    ex?.getErrorMessage(supportFragmentManager)
                }

                if (it.isSuccess) {
                    val placedOrder = it.getOrNull()
                    AlertDialogFragment.Builder(supportFragmentManager)
                        .setType(DialogType.SUCCESS)
                        .setMessage(getString(R.string.place_order_successful))
                        .build()

                    // Passes on the order returned by the exchange rather than the local one;
                    // getOrNull is non-null because the result is a success.
                    exchangeApi.submitOrder(placedOrder!!)

                    // startPriceRefresh cancels any running poll before starting a new one, so
                    // calling it here does not stack streams. Balances reload without refetching
                    // the fee.
                    startPriceRefresh()
                    refreshOrders()
                    loadBalances(false)
                }
            }
    }

    /************** UI events **************/

    private fun onBackClick() {
        onBackPressed()
    }

    private fun onOpenOrders() {
        OrderActivity.start(this, market, exchange)
    }

    /**
     * Leaves the tapped tab non-clickable and the other clickable, which flips isBuy before the
     * labels, colours and order book are redrawn.
     */
    private fun onTabClick(view: View) {
        findViewById<TextView>(R.id.tvBuy).isClickable = view != findViewById<TextView>(R.id.tvBuy)
        findViewById<TextView>(R.id.tvSell).isClickable = view != findViewById<TextView>(R.id.tvSell)
        updateOrderTypes()
        updateOrderBook()
    }

    private fun onRefreshClick() {
        refreshOrders()
    }

    /************** UI changes **************/

    private fun setupInputFilters() {
        // Price and total are in the quote token (8 decimals by default), amount is in the base
        // token (6 by default), so the filters follow priceDecimals and amountPrecision.
        findViewById<TextInputEditText>(R.id.edtPrice).setDecimalFilter(priceDecimals())
        findViewById<TextInputEditText>(R.id.edtAmount).setDecimalFilter(amountPrecision())
        findViewById<TextInputEditText>(R.id.edtTotal).setDecimalFilter(priceDecimals())
    }

    private fun setupOrderBook() {
        findViewById<TextView>(R.id.tvPriceTitle).text =
            getString(R.string.price_crypto, market.tokenFrom?.symbol)
        findViewById<TextView>(R.id.tvAmountTitle).text =
            "${getString(R.string.txt_amount)} (${market.tokenTo?.symbol})"

        // Tapping an order book row copies its price into the price field at quote precision and
        // then runs onPriceChanged, so the total and estimate follow the picked price.
        orderBookAdapter = OrderBookAdapter(market, object : OnItemClickListener<MarketPrice> {
            override fun onItemClick(item: MarketPrice, position: Int) {
                findViewById<TextInputEditText>(R.id.edtPrice).setText(
                    item.price.formatDecimal(priceDecimals())
                )
                onPriceChanged()
            }
        })
        findViewById<RecyclerView>(R.id.rvOrderBook).apply {
            adapter = orderBookAdapter
        }

        // The list is resubmitted every two seconds; with no item animator, changed rows are
        // redrawn in place.
        findViewById<RecyclerView>(R.id.rvOrderBook).itemAnimator = null
    }

    private fun setupOrderTypeSpinner() {
        // With only one order type there is nothing to choose, so the dropdown is hidden and
        // orderType keeps its initial value.
        if (exchange.orderTypes.size == 1) {
            findViewById<LinearLayout>(R.id.rlDropDown).hide()
            return
        }
        findViewById<Spinner>(R.id.spOrderType).apply {
            adapter = DropDownAdapter(this@TradeActivity, orderTypeNames)
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    adapterView: AdapterView<*>?,
                    view: View?,
                    i: Int,
                    l: Long
                ) {
                    // The spinner position is passed as the type id, and the field layout is
                    // updated at once.
                    orderType = Order.OrderType.fromId(i)
                    updateOrderTypeFields()
                }

                override fun onNothingSelected(adapterView: AdapterView<*>?) {}
            }
        }
    }

    private fun setupInputWatchers() {
        // Each field drives its own recompute method, and each of those methods writes into the
        // other two fields.
        findViewById<TextInputEditText>(R.id.edtPrice).addFocusAwareChangeListener(true) {
            onPriceChanged()
        }
        findViewById<TextInputEditText>(R.id.edtAmount).addFocusAwareChangeListener(true) {
            onAmountChanged()
        }
        findViewById<TextInputEditText>(R.id.edtTotal).addFocusAwareChangeListener(true) {
            onTotalChanged()
        }
    }

    /************** Logic **************/

    private fun loadBalances(refresh: Boolean = false) {
        // A refresh also fetches the trading fee and shows a loading dialog, which the balance
        // callback below dismisses. The fee label is shown only when the fee is non-zero.
        if (refresh) {
            LoadingDialog.obtain(this@TradeActivity).show()
            exchangeApi.getTradingFee(market.marketSymbol)
                .subscribeIoMainResult {
                    tradingFee = it.getOrDefault(BigDecimal.ZERO)
                    if (tradingFee.isNonZero()) {
                        findViewById<GradientTextView>(R.id.tvFee).show()
                        findViewById<GradientTextView>(R.id.tvFee).text =
                            getString(R.string.fee_percent, tradingFee * BigDecimal("100")) + "%"
                    }
                }
        }

        // Bitfinex uses a portfolio request scoped to the bound account and this market; every
        // other exchange fetches the account's full token list.
        val balancesRequest = when (exchange) {
            Exchange.Bitfinex -> (exchangeApi as BitfinexExchange).getPortfolioTokens(
                exchangeApi.getAccount()!!, market
            )

            else -> exchangeApi.getTokens(false)
        }
        balancesRequest
            .subscribeIoMainResult {
                LoadingDialog.dismiss(this@TradeActivity)

                // A failed balance load shows the error, and its callback closes the screen
                // through onBackPressed.
                it.exceptionOrNull()?.getErrorMessage(supportFragmentManager) {
                    onBackPressed()
                }

                if (it.isSuccess) {
                    val balances = it.getOrNull() as List<Token>
                    // Only the fetched symbol is upper-cased, so a match needs quoteToken.symbol to
                    // be upper case already. Tokens missing from the response keep their previous
                    // balance and decimals.
                    val token1Data = balances.firstOrNull { token ->
                        token.symbol.uppercase(Locale.getDefault()) == quoteToken.symbol
                    }
                    token1Data?.let {
                        quoteToken.balance = token1Data.balance
                        quoteToken.decimals = token1Data.decimals
                    }
                    val token2Data = balances.firstOrNull { token ->
                        token.symbol.uppercase(Locale.getDefault()) == baseToken.symbol
                    }
                    token2Data?.let {
                        baseToken.balance = token2Data.balance
                        baseToken.decimals = token2Data.decimals
                    }
                    // This label is set without a unit; updateOrderTypes below rewrites it with
                    // the token symbol.
                    findViewById<TextView>(R.id.tvBalance).text =
                        if (isBuy) quoteToken.balanceBase.formatWithUnit(priority = quoteToken.priority)
                        else baseToken.balanceBase.formatWithUnit(priority = baseToken.priority)
                    updateDisplayedBalance()
                }
                // Runs after failures too, so labels and styling are redrawn with whatever
                // balances the tokens already hold.
                updateOrderTypes()
            }
    }

    /**
     * A single fetch with no retry; a failure leaves marketPrice unchanged.
     */
    private fun loadMarketPrice() {
        exchangeApi.getMarketPrice(market.marketSymbol)
            .subscribeIoMainResult {
                if (it.isSuccess)
                    marketPrice = it.getOrNull()!!
            }
    }

    /**
     * The interval fires immediately and then every two seconds. Each tick zips the order book
     * request with the last-price-and-change request and applies both on the main thread. An error
     * is only logged, and it ends the stream, so polling stays stopped until startPriceRefresh
     * runs again from onResume or after an order.
     */
    private fun startPriceRefresh() {
        cancelPriceRefresh()
        val pair = market.marketSymbol

        priceSubscription =
            Observable.interval(0, 2, TimeUnit.SECONDS)
                .flatMapSingle {
                    exchangeApi.getMarketPrices(pair).zipWith(exchangeApi.getLastPriceAndChange(pair))
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The list is replaced wholesale, so placeholders added by the previous
                    // updateOrderBook call are dropped here.
                    marketPrices.clear()
                    marketPrices.addAll(it.first)
                    // strip trailing zeros
                    market.lastPrice = it.second.first.stripTrailingZeros()
                    // dailyChange decides the colour of the last-price row through its sign.
                    market.dailyChange = it.second.second
                    updateOrderBook()
                }, { it.logError() })
    }

    private fun cancelPriceRefresh() {
        // Disposes only a live subscription; once it is cleared, repeated calls from onPause do
        // nothing.
        if (priceSubscription?.isDisposed == false) {
            priceSubscription?.dispose()
            priceSubscription = null
        }
    }

    /****************** Actions ******************/

    private fun startWithdraw(token: Token, depositAddress: DepositAddress) {
        // Matches case-insensitively. Any token that is not quoteToken is treated as baseToken. The
        // full available balance is offered as the amount.
        val tokenFor =
            if (quoteToken.symbol.equals(token.symbol, true)) quoteToken else baseToken

        // The full available balance of the matched token is offered as the withdrawal amount.
        val amount = tokenFor.balanceBase
        // The deposit address tag is passed along with the token built by loadDepositChain.
        WithDrawActivity.start(
            this,
            exchange,
            token,
            amount,
            depositAddress.tag
        )
    }

    /** Recalculate total or price from the amount */
    private fun onAmountChanged() {
        val total: BigDecimal
        val amountString = findViewById<TextInputEditText>(R.id.edtAmount).text.toString()

        // clear total
        if (amountString.isBlank()) {
            findViewById<TextInputEditText>(R.id.edtTotal).setText("0")
            return
        }

        // A lone decimal point is cleared instead of parsed, so the field never keeps just a
        // point.
        if (amountString == ".") {
            findViewById<TextInputEditText>(R.id.edtAmount).text?.clear()
            return
        }
        // Any other text that does not parse leaves the price and total as they are.
        val amount = amountString.toBigDecimalOrNull() ?: return

        // Total = price * amount
        val priceTmp = findViewById<TextInputEditText>(R.id.edtPrice).getDecimalValueOrNull()
        // An existing price wins: price 0.5 and amount 3 give a total of 1.5, formatted at quote
        // precision.
        if (priceTmp != null) {
            total = priceTmp * amount
            findViewById<TextInputEditText>(R.id.edtTotal).setText(
                total.formatDecimal(
                    priceDecimals()
                )
            )
            return
        }

        // A zero amount returns here, before it can be used as a divisor below.
        if (amount.isZero()) {
            return
        }
        // Price is clear (or 0) so calculate price from total & amount
        // Price = total / amount
        val totalTmp =
            findViewById<TextInputEditText>(R.id.edtTotal).getDecimalValueOrNull() ?: return
        val price = totalTmp.safeDivide(amount)
        findViewById<TextInputEditText>(R.id.edtPrice).setText(
            price.formatDecimal(
                priceDecimals()
            )
        )
        // Only this path changes the price, so only this path needs to refresh the estimate.
        updateDisplayedBalance()
    }

    /** Recalculate total and balance */
    private fun onPriceChanged() {
        // Runs before the early returns, because the estimate reads the price field or falls back
        // to the last price.
        updateDisplayedBalance()

        val total: BigDecimal
        val priceString =
            findViewById<TextInputEditText>(R.id.edtPrice).text.toString()

        // clear total
        if (priceString.isBlank()) {
            findViewById<TextInputEditText>(R.id.edtTotal).setText("0")
            return
        }

        if (priceString == ".") {
            findViewById<TextInputEditText>(R.id.edtPrice).text?.clear()
            return
        }
        val price = priceString.toBigDecimalOrNull() ?: return

        // Total = price * amount
        val amountTmp = findViewById<TextInputEditText>(R.id.edtAmount).getDecimalValueOrNull()
        if (amountTmp != null) {
            // Unlike onAmountChanged, the total is floored here rather than formatted with
            // formatDecimal.
            total = price * amountTmp
            findViewById<TextInputEditText>(R.id.edtTotal).setText(
                total.formatFloor(
                    priceDecimals()
                )
            )
            return
        }

        // A zero price returns here, before it can be used as a divisor below.
        if (price.isZero()) {
            return
        }
        // Amount is clear so calculate amount from total & price
        // Amount = total / price
        val totalTmp =
            findViewById<TextInputEditText>(R.id.edtTotal).getDecimalValueOrNull() ?: return
        // The derived amount goes through setAmountText, which snaps it to the lot: total 10 at
        // price 3 gives 3.333…, then 3.33 with a 0.01 lot.
        val amount = totalTmp.safeDivide(price)
        setAmountText(amount.formatFloor(amountPrecision()))
    }

    /** Recalculate price and amount */
    private fun onTotalChanged() {
        val total = findViewById<TextInputEditText>(R.id.edtTotal).text.toString()

        // clear amount
        if (total.isBlank()) {
            // Clearing the total sets the amount to "0" rather than leaving it empty.
            findViewById<TextInputEditText>(R.id.edtAmount).setText("0")
            return
        }

        if (total == ".") {
            findViewById<TextInputEditText>(R.id.edtTotal).text?.clear()
            return
        }
        val totalNum = total.toBigDecimalOrNull() ?: return

        // Amount = total / price
        val price = findViewById<TextInputEditText>(R.id.edtPrice).getDecimalValue()
        // A non-zero price wins, and the amount is derived from it and snapped to the lot. Only
        // when the price is zero is the price derived from the total and the amount.
        if (price.isNonZero()) {
            val amount = totalNum.safeDivide(price)
            setAmountText(amount.formatFloor(amountPrecision()))
            return
        }

        // set price = total / amount
        val amount = findViewById<TextInputEditText>(R.id.edtAmount).getDecimalValue()
        if (amount.isNonZero()) {
            val newPrice = totalNum.safeDivide(amount)
            findViewById<TextInputEditText>(R.id.edtPrice).setText(newPrice.formatDecimal(priceDecimals()))
            updateDisplayedBalance()
        }
    }

    /**
     * For a buy, the chosen share of the quote balance is divided by 1 + fee, so the fee still
     * fits: 100 at 0.5 with a fee of 0.001 gives 50 / 1.001 = 49.95…, floored to 49.95 at 2
     * decimals, and onTotalChanged derives the amount. For a sell, the share of the base balance
     * becomes the amount, and onAmountChanged derives the total.
     */
    private fun setAmountFraction(percentage: BigDecimal) {
        if (isBuy) {
            var total = quoteToken.balanceBase * percentage
            total = total.safeDivide(BigDecimal.ONE + tradingFee)
            findViewById<TextInputEditText>(R.id.edtTotal).setText(
                total.formatFloor(
                    quoteToken.priority
                )
            )
            onTotalChanged()

        } else {
            val amount = baseToken.balanceBase * percentage
            setAmountText(amount.formatFloor(baseToken.priority))
            onAmountChanged()
        }
    }

    /**
     * Truncates value to a whole number of lots: with a lot of 0.01, "3.337" gives 333.7, then
     * 333, then 3.33. Text that does not parse becomes 0.
     */
    private fun setAmountText(value: String) {
        // align the amount to the lot size
        findViewById<TextInputEditText>(R.id.edtAmount).setText(
            lotSize().takeIf { lotSize().isNonZero() }
                ?.let { it * value.toBigDecimalOrZero().divide(lotSize()).toBigInteger().toBigDecimal() }
                ?.formatFloor(amountPrecision())
                ?: value
        )
    }

    /**
     * Shows message for empty deposit address
     */
    private fun showDepositAddressError() {
        // Shown when the exchange returns a blank deposit address.
        showMessageDialog(
            getString(
                R.string.error_deposit_address_not_found,
                exchange.name
            ),
            supportFragmentManager,
            DialogType.WARNING
        )
    }

    private fun showTokenNotSupported(token: Token) {
        showMessageDialog(
            getString(
                R.string.error_not_support_token,
                token.symbol
            ), supportFragmentManager,
            DialogType.WARNING
        )
    }

    /**
     * Offers the market's two tokens, base token first. The withdraw path goes to
     * loadDepositChain; the deposit path goes to showDepositChainPicker.
     */
    private fun showTokenPicker(withdraw: Boolean = false) {
        val pairTokens = listOf(market.tokenTo!!, market.tokenFrom!!)
        BottomSheetDialog.Builder(supportFragmentManager)
            .setItems(pairTokens.map { it.symbol })
            .setItemClickListener { _, position ->
                pairTokens[position].let {
                    if (withdraw) loadDepositChain(it) else showDepositChainPicker(it)
                }
            }.build()
    }

    /**
     * Builds a fixed layout of seven ask rows, one last-price row and seven bid rows. Bids are
     * padded with placeholders appended to marketPrices itself, then sorted high to low and the
     * top seven kept. Asks are sorted high to low and the last seven kept, which are the lowest
     * asks with the highest first. Missing ask rows are placeholders inserted at the top, so with
     * 3 asks the list starts with 4 placeholders.
     */
    private fun updateOrderBook() {
        val buyPlaceHolder = MarketPrice(isBuy = true)
        val sellPlaceHolder = MarketPrice(isBuy = false)
        val buys = marketPrices.count { it.isBuy }.let { itemCount ->
            if (itemCount < 7) {
                repeat(7 - itemCount) {
                    marketPrices.add(buyPlaceHolder)
                }
            }
            marketPrices.filter { it.isBuy }.sortedByDescending { it.price }
                .take(7)
        }
        val sells = marketPrices.filter { !it.isBuy }.sortedByDescending { it.price }
            .takeLast(7)
            .toMutableList()
        if (sells.size < 7) {
            repeat(7 - sells.size) {
                sells.add(0, sellPlaceHolder)
            }
        }

        // A marker row whose price is -1 and whose quantity holds the market's last price; isBuy
        // is true when the daily change is zero or positive.
        val lastPrice = MarketPrice().apply {
            price = BigDecimal(-1)
            quantity = this@TradeActivity.market.lastPrice
            isBuy = this@TradeActivity.market.dailyChange >= BigDecimal.ZERO
        }
        val items = arrayListOf<MarketPrice>()
        items.addAll(sells)
        items.add(lastPrice)
        items.addAll(buys)
        orderBookAdapter.submitList(items)
    }

    @SuppressLint("SetTextI18n")
    private fun updateOrderTypes() {
        val market = market

        val orderName = getString(
            if (isBuy) R.string.buy
            else R.string.sell
        ).lowercase(Locale.getDefault()).capitalize()

        // The label is the capitalized side plus the base symbol, so a buy on a market whose
        // tokenTo is ETH reads "Buy ETH".
        findViewById<Button>(R.id.btnExecute).text = "$orderName ${market.tokenTo?.symbol}"
        findViewById<TextView>(R.id.tvEstimateTitle).text = getString(
            if (isBuy) R.string.max_buy else R.string.estimate, ""
        )

        // The balance shown is the token the selected side spends: the quote token for a buy, the
        // base token for a sell.
        val tokenFor = if (isBuy) quoteToken else baseToken
        findViewById<TextView>(R.id.tvBalance).text =
            tokenFor.balanceBase.formatWithUnit(unit = tokenFor.symbol, priority = tokenFor.priority)

        updateDisplayedBalance()

        findViewById<TextInputLayout>(R.id.tilPrice).hint =
            "${getString(R.string.price)} ${market.tokenFrom?.symbol}"
        findViewById<TextInputLayout>(R.id.tilAmount).hint =
            "${getString(R.string.txt_amount)} ${market.tokenTo?.symbol}"
        findViewById<TextInputLayout>(R.id.tilTotal).hint =
            "${getString(R.string.total)} ${market.tokenFrom?.symbol}"

        updateOrderTypeFields()

        val colors = if (isBuy) {
            intArrayOf(
                getThemeColor(this, R.attr.color_increase),
                getThemeColor(this, R.attr.color_increase_light)
            )
        } else {
            intArrayOf(
                getThemeColor(this, R.attr.color_decrease),
                getThemeColor(this, R.attr.color_decrease_light)
            )
        }

        // Without the pro flag both gradient stops are the same colour, so the side card and fee
        // text are drawn in one flat colour.
        if (!AppFlags.isProUser())
            colors[1] = colors[0]

        // With the pro flag, the selected tab and the button text use the background colour;
        // otherwise the selected tab uses the primary text colour and the unselected one uses
        // grey.
        val backgroundColor = getThemeColor(
            this,
            if (AppFlags.isProUser()) R.attr.color_background else R.attr.primary_text_color
        )
        val secondaryColor = if (AppFlags.isProUser()) getThemeColor(
            this,
            R.attr.secondary_text_color
        ) else getColor(R.color.grey_3)

        findViewById<GradientTextView>(R.id.tvFee).setGradientColors(
            colors[0],
            colors[1]
        )

        findViewById<Button>(R.id.btnExecute).setTextColor(
            if (AppFlags.isProUser())
                backgroundColor
            else colors[0]
        )

        (findViewById<Button>(R.id.btnExecute) as? MDButton)?.setBorderColor(colors[0])
        (findViewById<Button>(R.id.btnExecute) as? MDButton)?.setShadowColor(colors[0])

        val buyTabColor = if (isBuy) backgroundColor else secondaryColor
        findViewById<View>(R.id.vBuyIndicator).setBackgroundColor(buyTabColor)
        findViewById<TextView>(R.id.tvBuy).setTextColor(buyTabColor)

        val sellTabColor = if (!isBuy) backgroundColor else secondaryColor
        findViewById<View>(R.id.vSellIndicator).setBackgroundColor(sellTabColor)
        findViewById<TextView>(R.id.tvSell).setTextColor(sellTabColor)

        // style the selected side card and reuse its background for the execute button
        (if (isBuy) {
            findViewById<LinearLayout>(R.id.llBuy)
        } else {
            findViewById<LinearLayout>(R.id.llSell)
        })?.apply {
            background = GradientBuilder.create(colors)
            this@TradeActivity.findViewById<Button>(R.id.btnExecute).background =
                background
        }
        // style the background of the unselected side card
        (if (!isBuy) {
            findViewById<LinearLayout>(R.id.llBuy)
        } else {
            findViewById<LinearLayout>(R.id.llSell)
        })?.apply {
            setBackgroundResource(R.drawable.shape_border)
        }
    }

    /**
     * Only a limit order lets the user edit the price. For any other type, just one quantity field
     * stays visible, and it is the one onPlaceOrder reads: total for a buy on a non-centralized
     * exchange, amount otherwise.
     */
    private fun updateOrderTypeFields() {
        ActivityTracker.setActivity(this)
        val priceLayout =
            findViewById<TextInputEditText>(R.id.edtPrice)
        val amountLayout =
            findViewById<RelativeLayout>(R.id.rlAmount)
        val totalLayout =
            findViewById<RelativeLayout>(R.id.rlTotal)

        priceLayout.isEnabled = orderType == Order.OrderType.LIMIT
        findViewById<TextView>(R.id.txtMarket).visibility =
            when (orderType) {
                Order.OrderType.MARKET -> View.VISIBLE
                else -> View.GONE
            }

        totalLayout.show()
        amountLayout.show()

        if (orderType != Order.OrderType.LIMIT) {
            if (isBuy && !exchange.isCentralized()) {
                amountLayout.hide()
            } else {
                totalLayout.hide()
            }
        }
    }

    private fun setupIconButtons() {
        // Deposit is shown when the exchange has a wallet account; withdraw is shown when the
        // wallet account is enabled.
        findViewById<AppCompatImageView>(R.id.btnDeposit).apply {
            visibility = if (exchange.hasWalletAccount()) View.VISIBLE else View.GONE
            setOnClickListener {
                showTokenPicker()
            }
        }
        findViewById<AppCompatImageView>(R.id.btnWithdraw).apply {
            visibility = if (exchange.isWalletAccountEnabled) View.VISIBLE else View.GONE
            setOnClickListener {
                showTokenPicker(true)
            }
        }
    }

    /**
     * Asks for a chain, then for that chain's deposit address. It then builds a fresh Token with
     * id 0 that carries the chosen chain and the original decimals, and starts the withdrawal.
     * Exchanges that are not a DepositAddressProvider stop after the chain is chosen.
     */
    private fun loadDepositChain(token: Token) {
        exchange.selectChain(token.symbol, false, supportFragmentManager) { chain ->
            (exchangeApi as? DepositAddressProvider)?.getDepositAddress(token.symbol, chain) { address ->
                val newToken = Token(0, token.symbol, token.name)
                newToken.chain = chain.chain
                newToken.decimals = token.decimals
                startWithdraw(newToken, address)
            }
        }
    }

    /**
     * The typed price is used first, falling back to the market's last price. A buy estimates how
     * much base token the quote balance can buy after the fee: 100 with a fee of 0.001 at price 2
     * gives about 49.95. A sell estimates the quote token received: base balance × price.
     */
    private fun updateDisplayedBalance() {
        val price = findViewById<TextInputEditText>(R.id.edtPrice).getDecimalValueOrNull()
            ?: market.lastPrice
        if (isBuy) {
            if (price.isZero()) {
                findViewById<TextView>(R.id.tvEstimate).text =
                    "0 ${baseToken.symbol}"
                return
            }
            // estimate = balance / (1 + fee) / price
            val balance = quoteToken.balanceBase.safeDivide(BigDecimal.ONE + tradingFee)
            val estimate = balance.safeDivide(price)
            findViewById<TextView>(R.id.tvEstimate).text =
                estimate.formatWithUnit(unit = baseToken.symbol, priority = amountPrecision())
        } else {
            val estimate = baseToken.balanceBase.times(price)
            findViewById<TextView>(R.id.tvEstimate).text =
                estimate.formatWithUnit(unit = quoteToken.symbol, priority = priceDecimals())
        }
    }

    /*********** Variable getters ***********/

    private fun amountPrecision() = market.tokenTo?.priority?.takeIf { it >= 0 } ?: 6

    /**
     * Exactly 10^-priority of the base token: priority 3 gives 0.001. A negative priority gives a
     * power of ten above one.
     */
    private fun lotSize() = BigDecimal(BigInteger.ONE, baseToken.priority, MathContext.UNLIMITED)
    /**
     * Falls back to 8 when tokenFrom or its priority is missing or negative, just as
     * amountPrecision falls back to 6.
     */
    private fun priceDecimals() = market.tokenFrom?.priority?.takeIf { it >= 0 } ?: 8

    /**
     * The pro flag picks the layout, and the same flag later drives the colours in
     * updateOrderTypes and the dividers in refreshOrders.
     */
    override fun getLayoutId(): Int = if (AppFlags.isProUser()) R.layout.activity_trade_pro else R.layout.activity_trade

    override fun initViews() {
        // quoteToken (tokenFrom) and baseToken (tokenTo) must be set before everything
        // below, since lotSize, the estimate and the side styling read them. A market without both
        // tokens throws here.
        quoteToken = Token(
            symbol = market.tokenFrom!!.symbol,
            priority = market.tokenFrom!!.priority
        )
        baseToken = Token(
            symbol = market.tokenTo!!.symbol,
            priority = market.tokenTo!!.priority
        )
        findViewById<TextView>(R.id.tvBuy).text = getString(R.string.buy).capitalize()
        findViewById<TextView>(R.id.tvSell).text = getString(R.string.sell).capitalize()
        // The price field starts at the market's last price, shown at quote precision.
        findViewById<TextInputEditText>(R.id.edtPrice).setText(
            market.lastPrice.formatWithUnit(
                priority = quoteToken.priority, group = false
            )
        )
        findViewById<TextView>(R.id.tvAvailable).text =
            getString(R.string.available_crypto, "").trim()

        // The setup steps create the adapters and listeners before the loaders start, since the
        // callbacks write into those views and into orderBookAdapter.
        setupIconButtons()
        setupOrderBook()
        setupOrderTypeSpinner()
        setupInputFilters()
        setupButtons()
        setupInputWatchers()
        loadBalances(true)
        loadMarketPrice()
        refreshOrders()

        findViewById<AppCompatImageView>(R.id.btnBack).setOnClickListener {
            onBackClick()
        }
        findViewById<TextView>(R.id.tvOrders).setOnClickListener {
            onOpenOrders()
        }

        val tabClickListener = View.OnClickListener {
            onTabClick(it)
        }
        findViewById<TextView>(R.id.tvBuy).setOnClickListener(tabClickListener)
        findViewById<TextView>(R.id.tvSell).setOnClickListener(tabClickListener)
        findViewById<ImageView>(R.id.btnRefresh).setOnClickListener {
            onRefreshClick()
        }

        // Registration lets onForceRefreshBalance receive ForceRefreshEvent; onDestroy unregisters
        // it.
        registerEventBus()
    }

    private fun setupButtons() {
        findViewById<TextView>(R.id.tvPercent25).setOnClickListener {
            onQuarterAmount()
        }

        findViewById<TextView>(R.id.tvPercent50).setOnClickListener {
            onHalfAmount()
        }
        findViewById<TextView>(R.id.tvPercent75).setOnClickListener {
            onThreeQuarterAmount()
        }
        findViewById<TextView>(R.id.tvPercent100).setOnClickListener {
            onFullAmount()
        }
        findViewById<Button>(R.id.btnExecute).setOnClickListener {
            onPlaceOrder()
        }
    }

    /**
     * The 25/50/75/100 percent buttons each pass a fraction of the selected side's balance to
     * setAmountFraction.
     */
    private fun onQuarterAmount() = setAmountFraction(BigDecimal("0.25"))
    private fun onHalfAmount() = setAmountFraction(BigDecimal("0.5"))
    private fun onThreeQuarterAmount() = setAmountFraction(BigDecimal("0.75"))
    private fun onFullAmount() = setAmountFraction(BigDecimal.ONE)

    /**
     * On success, the order is removed from the visible list, a ForceRefreshEvent is posted, and
     * the order is marked CANCELLED before submitOrder. Because this activity is registered for
     * that event, onForceRefreshBalance reloads balances in addition to the direct loadBalances
     * call below.
     */
    private fun cancelOrder(order: Order) {
        LoadingDialog.obtain(this).show()
        exchange.accountProvider?.cancelOrder(order)?.subscribeIoMainResult {
            LoadingDialog.dismiss(this@TradeActivity)

            it.exceptionOrNull().also { ex ->
                ex?.getErrorMessage(supportFragmentManager)
            }

            if (it.isSuccess) {
                val adapter = findViewById<RecyclerView>(R.id.rvOrders)
                    .adapter as? OrderListAdapter
                adapter?.removeOrder(order)
                EventBus.getDefault().post(ForceRefreshEvent())
                showMessageDialog(
                    getString(R.string.cancel_order_successful),
                    supportFragmentManager,
                    DialogType.SUCCESS
                )

                order.status = Order.OrderStatus.CANCELLED
                exchange.accountProvider?.submitOrder(order)

                loadBalances(false)
            }
        }
    }

    /** Chain selection for deposit */
    fun showDepositChainPicker(token: Token) {
        // Runs the deposit path after a chain is chosen. A missing wallet for the chain shows the
        // unsupported-token warning. A wallet with an empty address opens wallet creation. A token
        // that cannot be found for the symbol and chain shows a zero-balance warning and stops.
        // Otherwise the deposit address is fetched behind a loading dialog and handed to
        // loadDepositAddress.
        exchange.selectChain(
            token.symbol,
            true,
            supportFragmentManager
        ) { blockChain ->
            // get wallet for selected chain
            val chainN = blockChain.chain
            when (val wallet = NetworkWallet.findWalletFor(chainN)) {
                // show error if wallet null
                null -> showTokenNotSupported(token)
                // show create wallet dialog if chain address is empty
                else -> when {
                    wallet.address.isEmpty() -> {
                        wallet.showCreateWallet(supportFragmentManager)
                    }
                    else -> {
                        val symbol = token.symbol
                        val resolvedToken =
                            Token.findBySymbolAndChain(symbol, chainN)

                            // show error in place of empty balance
                            ?: let {
                                LoadingDialog.obtain(this@TradeActivity).dismiss()
                                AlertDialogFragment.Builder(supportFragmentManager)
                                    .setType(DialogType.WARNING)
                                    .setMessage("Your $symbol ($chainN) balance is 0")
                                    .build()
                                return@selectChain
                            }
                        // get deposit address from exchange
                        LoadingDialog.obtain(this@TradeActivity).show()
                        (exchangeApi as? DepositAddressProvider)?.getDepositAddress(symbol, blockChain) { depositAddress ->
                            LoadingDialog.dismiss(this@TradeActivity)
                            loadDepositAddress(resolvedToken, depositAddress)
                        }
                    }
                }
            }
        }
    }

    /**
     * A blank address stops with a warning. With a tag, the tag becomes the payment memo and a
     * warning must be confirmed before the send screen opens; the warning wording changes "deposit
     * tag" to "deposit memo" for any chain other than XRP. Without a tag, the send screen opens
     * directly.
     */
    fun loadDepositAddress(token: Token, depositAddress: DepositAddress) {
        if (depositAddress.address.isBlank()) {
            showDepositAddressError()
            return
        }

        val payRequest = PaymentRequest(
            token,
            depositAddress.address
        )
        if (depositAddress.tag.isNotEmpty()) {
            payRequest.memo = depositAddress.tag
            var warningMessage = getString(
                R.string.exchange_deposit_tag_warning,
                token.symbol, token.symbol
            )
            if (token.chain != CoinType.XRP.name)
                warningMessage = warningMessage.replace("deposit tag", "deposit memo")

            AlertDialogFragment.Builder(supportFragmentManager)
                .setType(DialogType.WARNING)
                .setMessage(warningMessage)
                .addButton(getString(R.string.btn_exchange_confirm)) {
                    SendTokenActivity.start(this@TradeActivity, token, payRequest)
                }.build()
        } else {
            SendTokenActivity.start(this, token, payRequest)
        }
    }

    @Subscribe
    fun onForceRefreshBalance(event: ForceRefreshEvent) {
        // Reloads balances without the loading dialog or the fee request.
        loadBalances()
    }

    override fun onPause() {
        super.onPause()
        // Polling runs only while the screen is in the foreground.
        cancelPriceRefresh()
    }

    override fun onResume() {
        super.onResume()
        // Polling restarts and orders reload each time the screen returns to the foreground.
        startPriceRefresh()
        refreshOrders()
    }

    override fun onDestroy() {
        // Stops event delivery and disposes the exchange account before the activity is torn down.
        unregisterEventBus()
        exchangeApi.dispose()

        super.onDestroy()
    }

    /**
     * Loads the open orders of the market
     */
    private fun refreshOrders() {
        // The refresh button stays disabled until the request returns; both the success and the
        // error branch enable it again.
        findViewById<ImageView>(R.id.btnRefresh).isEnabled = false
        exchange.accountProvider?.getOrders(market.marketSymbol, true, 1)
            ?.subscribeIoMainResult {
                if (it.isSuccess) {
                    var orderList = it.getOrNull() as List<Order>

                    // Lists from every exchange other than Vinex are narrowed to OPENED orders;
                    // the Vinex list is shown as returned.
                    if (exchange != Exchange.Vinex) {
                        orderList = orderList.filter { order ->
                            order.status == Order.OrderStatus.OPENED
                        }
                    }

                    if (!AppFlags.isProUser()) {
                        val divider = DividerItemDecoration(
                            baseContext,
                            DividerItemDecoration.VERTICAL
                        ).apply {
                            drawable?.setTint(
                                getThemeColor(
                                    this@TradeActivity,
                                    R.attr.secondary_light
                                )
                            )
                        }

                        findViewById<RecyclerView>(R.id.rvOrders).apply {
                            // The divider is added only once, because each refresh calls this
                            // block again.
                            if (itemDecorationCount == 0) addItemDecoration(divider)
                        }
                    }

                    // Each refresh installs a new layout manager and a new adapter holding a
                    // mutable copy of the list, which cancelOrder can later remove items from.
                    findViewById<RecyclerView>(R.id.rvOrders).apply {
                        layoutManager = LinearLayoutManager(
                            baseContext,
                            LinearLayoutManager.VERTICAL,
                            false
                        )
                        adapter = OrderListAdapter(
                            orderList.toMutableList(),
                            itemClickListener = { order ->
                                OrderDetailDialog.show(supportFragmentManager, order)
                            },
                            onClickCancel = { order ->
                                cancelOrder(order)
                            }
                        )
                    }

                    findViewById<ImageView>(R.id.btnRefresh).isEnabled = true
                }

                if (it.exceptionOrNull() != null) {
                    findViewById<ImageView>(R.id.btnRefresh).isEnabled = true
                }
            }
    }

    companion object {
        /**
         * Writes the extras under the same class-name keys that the lazy market and exchange
         * readers use. The exchange is written as its ordinal.
         */
        fun start(
            context: Context,
            market: Market,
            exchange: Exchange
        ) {
            val intent = Intent(
                context,
                TradeActivity::class.java
            )
            intent.putExtra(
                Market::class.java.name,
                market
            )
            intent.putExtra(
                Exchange::class.java.name,
                exchange.ordinal
            )
            context.startActivity(intent)
        }
    }
}
