/*
 * Runs a lending market screen for the Market passed in the intent: a borrow/lend tab switch, an
 * order book refreshed every two seconds, the user's open orders, balances and a form that places
 * borrow (type 10) or lend (type 11) orders. onResume starts a price poll and loads orders and
 * balances, and onPause disposes the poll. Every request goes through vinexService, and each
 * callback writes activity fields (prices, LTV, balances) that later estimates and dialogs read.
 * borrowMode is set by updateBuySellMode and picks which estimate, balance and order type apply.
 * Each price tick calls loadOrderBook, which rebuilds the order book list: lend rows, then a price
 * row, then borrow rows.
 */
package com.fenbefen.wallet.screen.exchange.lending

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseActivity
import com.fenbefen.wallet.model.vinex.Market
import com.fenbefen.wallet.model.vinex.Order
import com.fenbefen.wallet.model.vinex.OrderLending
import com.fenbefen.wallet.screen.exchange.trade.OrderActivity
import com.fenbefen.wallet.view.customviews.GradientTextView
import com.fenbefen.wallet.view.customviews.MDButton
import app.config.AppFlags
import app.config.Exchange
import app.approve.AlertDialogFragment
import app.approve.DialogType
import app.approve.LoadingDialog
import wallet.model.ForceRefreshEvent
import app.extensions.capitalize
import app.extensions.formatWithUnit
import app.extensions.getBigDecimalOrDefault
import app.extensions.getIntOrDefault
import app.extensions.getJsonElementOrNull
import app.extensions.getStringOrDefault
import app.extensions.getThemeColor
import app.extensions.hide
import app.extensions.logError
import app.extensions.onTextChanged
import app.extensions.resolveThemeAttr
import app.extensions.safeDivide
import app.extensions.show
import app.extensions.showError
import app.extensions.showMessageDialog
import app.chart.view.applyGradient
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.concurrent.TimeUnit
import app.lending.LendingTransferDialog
import app.lending.OrderLendingAdapter
import adapter.ItemClickListener as OnItemClickListener
import org.greenrobot.eventbus.EventBus
import app.order.lending.OrderListAdapter
import app.midas.api.subscribeIoMainResult
import app.orderlist.BottomSheetDialog
import app.orderlist.OrderDetailDialog
import app.settings.ActivityTracker
import app.settings.ToastHelper
import app.deposit.VinexLendingExchange
import app.setup.ViewIds
import wallet.model.Portfolio

class LendingActivity : BaseActivity(), View.OnClickListener {
    /**
     * Read once on first access from the extra that start() writes under the Market class name; if
     * the extra is missing it throws, with the extras or data string as the message.
     */
    private val market by lazy {
        intent.getParcelableExtra<Market>(Market::class.java.name)
                ?: throw NullPointerException(intent.extras?.toString() ?: intent.dataString)
    }
    private lateinit var orderAdapter: OrderLendingAdapter

    /**
     * Built with the activity: the shared account provider is cast to VinexLendingExchange and
     * bound to the latest enabled portfolio of this exchange type before any request is made.
     */
    private var vinexService = (Exchange.VinexLending.accountProvider!! as VinexLendingExchange).apply { setAccount(Portfolio.findLatestEnabledByType(Exchange.VinexLending.name)) }
    /**
     * Set by loadPrices; both prices stay zero, and ltvPercent stays 0, until that response
     * succeeds, so earlier collateral estimates use zeros.
     */
    private var collateralPriceBTC = BigDecimal.ZERO
    private var loanPriceBTC = BigDecimal.ZERO
    private var ltvPercent = 0
    /**
     * Filled by loadBalances: the Borrow value comes from the tokenTo balance and the Lend value
     * from the tokenFrom balance, each taken from the second item of the returned pair.
     */
    private var loanBalanceBorrow = BigDecimal.ZERO
    private var loanBalanceLend = BigDecimal.ZERO
    private var freeLoanBalance = BigDecimal.ZERO
    private var freeCollateralBalance = BigDecimal.ZERO
    /**
     * Holds the last parsed order book plus the blank borrow rows added in loadOrderBook; it is
     * cleared and refilled on each response.
     */
    private var orders = mutableListOf<OrderLending>()
    /**
     * The two-second price poll; startPolling and onPause dispose it so only one poll runs at a
     * time.
     */
    private var subscription: Disposable? = null
    /**
     * true selects the Borrow tab, false the Lend tab; it is written only by updateBuySellMode.
     */
    private var borrowMode = true

    companion object {
        /**
         * Stores the market under the same key that the market property reads.
         */
        fun start(context: Context, market: Market) {
            val intent = Intent(context, LendingActivity::class.java)
            intent.putExtra(Market::class.java.name, market)
            context.startActivity(intent)
        }
    }

    /**
     * Pro users get a separate layout, and updateBuySellMode styles it further when
     * AppFlags.isProUser() is true.
     */
    override fun getLayoutId(): Int {
        return if (AppFlags.isProUser()) {
            R.layout.activity_lending_trading_pro
        } else {
            R.layout.activity_lending_trading
        }
    }

    override fun initViews() {
        // The format argument is empty, so trim drops the space it leaves behind.
        findViewById<TextView>(ViewIds.tvAvailableLabel).text = getString(R.string.available_crypto,"").trim()


        updateBuySellMode()

        findViewById<AppCompatImageView>(ViewIds.btnBack).setOnClickListener { onBackPressed() }
        findViewById<TextView>(ViewIds.tvBorrowTab).setOnClickListener {
            // Making the active tab unclickable keeps a second tap from rerunning
            // updateBuySellMode for the mode already shown.
            findViewById<TextView>(ViewIds.tvBorrowTab).isClickable = false
            findViewById<TextView>(ViewIds.tvLendTab).isClickable = true
            updateBuySellMode(true)
        }
        findViewById<TextView>(ViewIds.tvLendTab).setOnClickListener {
            findViewById<TextView>(ViewIds.tvBorrowTab).isClickable = true
            findViewById<TextView>(ViewIds.tvLendTab).isClickable = false
            updateBuySellMode(false)
        }

        setupViews()
        findViewById<AppCompatImageView>(ViewIds.btnTransfer).setOnClickListener { showSymbolPicker() }
        // Runs after setupViews has attached the text listeners, so the interest field starts at
        // the market's last price.
        findViewById<TextInputEditText>(ViewIds.edtInterest).setText(market.lastPrice.toString())
    }

    private fun setupViews() {
        // Tapping an order book row copies its amount, interest and term into the form fields.
        orderAdapter = OrderLendingAdapter(market, object : OnItemClickListener<OrderLending> {
            override fun onItemClick(t: OrderLending, position: Int) {
                findViewById<TextInputEditText>(ViewIds.edtAmount).setText(t.amount.toPlainString())
                findViewById<TextInputEditText>(ViewIds.edtInterest).setText(t.interest.toPlainString())
                findViewById<TextInputEditText>(ViewIds.edtTerm).setText(t.term.toString())
            }
        })
        findViewById<RecyclerView>(ViewIds.rvOrderBook).adapter = orderAdapter
        findViewById<TextInputEditText>(ViewIds.edtInterest).onTextChanged {
            refreshLendEstimate()
        }
        findViewById<TextInputEditText>(ViewIds.edtTerm).onTextChanged {
            refreshLendEstimate()
        }
        findViewById<TextInputEditText>(ViewIds.edtAmount).onTextChanged {
            // BigDecimal.equals also compares scale, so "0" takes the clearing branch while "0.0"
            // (scale 1) is not equal to ZERO and still computes an estimate.
            if (it.text.toString().toBigDecimalOrNull()?.equals(BigDecimal.ZERO) == false) {
                if (borrowMode) {
                    refreshCollateralEstimate()
                } else {
                    refreshLendEstimate()
                }
            } else {
                findViewById<GradientTextView>(ViewIds.tvCollateralEstimate).text = ""
            }

        }

        findViewById<Button>(ViewIds.btnBuyOrSell).setOnClickListener(this)
        findViewById<TextView>(ViewIds.btnShowOrder).setOnClickListener(this)
        findViewById<ImageView>(ViewIds.btnRefreshOrder).setOnClickListener(this)

        loadPrices()
    }

    private fun loadPrices() {
        subscribeIoMainResult(vinexService.getCollateralInfo(market.marketSymbol)) { result ->
            if (result.isSuccess) {
                // The result is destructured into LTV rating, collateral price and loan price; on
                // failure the fields keep their old values.
                val (rating, collateralPrice, loanPrice) = result.getOrNull()!!
                ltvPercent = rating.toInt()
                collateralPriceBTC = collateralPrice
                loanPriceBTC = loanPrice
            }
        }
    }

    private fun refreshCollateralEstimate() {
        val loanAmount = findViewById<TextInputEditText>(ViewIds.edtAmount).text.toString().toBigDecimal()
        // Example, if safeDivide returns the plain quotient: collateral price 0.5 over loan price
        // 0.01 gives a swap of 50.
        val priceSwap = collateralPriceBTC.safeDivide(loanPriceBTC)
        // Continuing the example: an amount of 100 gives 100 / 50 = 2, and an ltvPercent of 150
        // gives 2 × 1.5 = 3, shown as "~3".
        val collateralAmount = loanAmount.safeDivide(priceSwap) * BigDecimal.valueOf(ltvPercent.toLong()).safeDivide(BigDecimal(100))
        val text = findViewById<GradientTextView>(ViewIds.tvCollateralEstimate)
        text.text = "~" + collateralAmount.formatWithUnit(maxDecimals = 3)
    }

    private fun refreshLendEstimate() {
        // Empty or unparsable amount and rate fall back to zero, so the estimate shows 0 until
        // both are entered.
        val amount = findViewById<TextInputEditText>(ViewIds.edtAmount).text?.toString()?.takeIf { it.isNotEmpty() }?.toBigDecimalOrNull() ?: BigDecimal.ZERO
        val rate = findViewById<TextInputEditText>(ViewIds.edtInterest).text?.toString()?.takeIf { it.isNotEmpty() }?.toBigDecimalOrNull() ?: BigDecimal.ZERO
        // An empty term counts as one.
        val period = findViewById<TextInputEditText>(ViewIds.edtTerm).text?.toString()?.takeIf { it.isNotEmpty() }?.toBigDecimal() ?: BigDecimal.ONE
        // 36500 is 365 × 100, so this equals amount × (rate / 100) × (period / 365). Example: 1000
        // × 5 × 30 = 150000, and 150000 / 36500 = 4.109589 at six decimals with HALF_UP, shown
        // with at most three decimals.
        val interest = (amount * rate * period).divide(BigDecimal(36500), 6, RoundingMode.HALF_UP)
        val text = findViewById<TextView>(ViewIds.tvInterestEstimate)
        text.text = "~" + interest.formatWithUnit(maxDecimals = 3)
    }

    /**
     * Returns the tokenFrom priority when it is zero or more; a null token or a negative priority
     * gives 8. updateBuySellMode uses it as the number of decimals for the lend balance.
     */
    private fun getLoanPriority(): Int = market.tokenFrom?.priority?.takeIf { it >= 0 } ?: 8

    /**
     * Same rule for tokenTo, with 6 as the fallback; it sets the decimals for the borrow balance.
     */
    private fun getCollateralPriority(): Int = market.tokenTo?.priority?.takeIf { it >= 0 } ?: 6

    /**
     * Fires two independent requests whose callbacks can arrive in either order. Each callback
     * rewrites tvLoanBalance for the current borrowMode, so the label ends up showing whichever
     * response came last. Both token symbols must be non-null because of the !! operators.
     */
    private fun loadBalances() {
        // Load available balances
        subscribeIoMainResult(vinexService.getBalanceBySymbol(market.tokenTo?.symbol!!)) {
            if (it.isSuccess) {
                it.getOrNull()?.let { b ->
                    freeCollateralBalance = b.first
                    loanBalanceBorrow = b.second
                    findViewById<GradientTextView>(ViewIds.tvLoanBalance).text = if (borrowMode) loanBalanceBorrow.toPlainString() else loanBalanceLend.toPlainString()
                }
            }
        }
        // The tokenFrom balance supplies the free loan balance used by the transfer dialog and the
        // balance shown on the Lend tab.
        subscribeIoMainResult(vinexService.getBalanceBySymbol(market.tokenFrom?.symbol!!)) {
            if (it.isSuccess) {
                it.getOrNull()?.let { b ->
                    freeLoanBalance = b.first
                    loanBalanceLend = b.second
                    findViewById<GradientTextView>(ViewIds.tvLoanBalance).text = if (borrowMode) loanBalanceBorrow.toPlainString() else loanBalanceLend.toPlainString()
                }
            }
        }
    }

    private fun loadOrders() {
        // The refresh button stays disabled while the request runs and is enabled again on success
        // or on failure, which stops taps from stacking requests.
        findViewById<ImageView>(ViewIds.btnRefreshOrder).isEnabled = false
        subscribeIoMainResult(vinexService.getOrders(market.marketSymbol, true, 1)) {
            if (it.isSuccess) {
                val orderList = it.getOrNull()!!
                val recyclerView = findViewById<RecyclerView>(ViewIds.rvOpenOrders)
                // Only one divider, as this runs on every refresh
                if (recyclerView.itemDecorationCount == 0) {
                    val appDividerItemDecoration = DividerItemDecoration(this@LendingActivity, DividerItemDecoration.VERTICAL)
                    recyclerView.addItemDecoration(appDividerItemDecoration)
                }
                // Each load installs a new layout manager and a new OrderListAdapter built from a
                // copy of the list; cancelOrder later removes rows through this adapter.
                findViewById<RecyclerView>(ViewIds.rvOpenOrders).layoutManager = LinearLayoutManager(this@LendingActivity, RecyclerView.VERTICAL, false)
                findViewById<RecyclerView>(ViewIds.rvOpenOrders).adapter = OrderListAdapter(
                        orderList.toMutableList(),
                        { order -> OrderDetailDialog.show(supportFragmentManager, order, true) },
                        { order -> cancelOrder(order) }
                )
                findViewById<ImageView>(ViewIds.btnRefreshOrder).isEnabled = true
            }
            // On failure only the button is restored; no error is shown.
            it.exceptionOrNull()?.let { t ->
                findViewById<ImageView>(ViewIds.btnRefreshOrder).isEnabled = true
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops the price poll while the screen is not visible; onResume restarts it.
        subscription?.dispose()
    }

    override fun onResume() {
        super.onResume()
        // Polling, orders and balances all reload each time the screen returns to the foreground,
        // not only on first launch.
        startPolling()
        loadOrders()
        loadBalances()
    }

    private fun startPolling() {
        // Disposing any previous poll first keeps repeated onResume calls from leaving two
        // intervals running.
        subscription?.dispose()
        val symbol = market.marketSymbol
        // interval(0, 2s) emits at once and then every two seconds; flatMapSingle subscribes to a
        // new price request on each tick without waiting for the previous one to finish.
        subscription = Observable.interval(0, 2, TimeUnit.SECONDS).flatMapSingle {
            vinexService.getLastPriceAndChange(symbol)
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The tick result is written into the shared Market object before
                    // loadOrderBook reads lastPrice and dailyChange from it for the price row.
                    market.lastPrice = it.first
                    market.dailyChange = it.second
                    loadOrderBook()
                }, { e ->
                    e.logError()
                })
    }

    override fun onClick(v: View?) {
        // Listeners were registered by ViewIds, but dispatch matches R.id values, so each ViewIds
        // id must equal its R.id counterpart or the click does nothing.
        when (v?.id) {
            R.id.btnBuyOrSell -> placeOrder()
            R.id.btnShowOrder -> openOrderList()
            R.id.btnRefreshOrder -> loadOrders()
        }
    }

    private fun openOrderList() {
        OrderActivity.start(this, market, Exchange.VinexLending)
    }

    private fun showSymbolPicker() {
        // The market symbol is split on "_" and reversed, so "A_B" lists "B" first and then "A".
        val items = market.marketSymbol.split("_").reversed()
        BottomSheetDialog.Builder(supportFragmentManager)
                .setTitle(getString(R.string.transfer_balances))
                .setItems(items)
                .setItemClickListener { item, _ ->
                    showTransferDialog(item!!)
                }
                .build()
    }

    fun showTransferDialog(symbol: String) {
        // Choosing the tokenTo symbol selects the collateral balances; any other symbol selects
        // the loan balances.
        val isCollateral = symbol == market.tokenTo?.symbol!!
        val free = if (isCollateral) freeCollateralBalance else freeLoanBalance
        val used = if (isCollateral) loanBalanceBorrow else loanBalanceLend
        // Called by LendingTransferDialog with the amount and a transfer mode; the amount must be
        // non-null. On success it shows the returned message and reloads balances.
        val listener: (BigDecimal?, Int) -> Unit = { amount, mode ->
            subscribeIoMainResult(vinexService.transferBalance(symbol, mode, amount!!.toDouble())) {
                if (it.isSuccess) {
                    ToastHelper.showMessage(it.getOrNull()!!)
                    loadBalances()
                }
                it.exceptionOrNull()?.let {
                    it.showError(supportFragmentManager)
                }
            }
        }
        // The dialog gets the free and used balances from the last loadBalances response, so it
        // can show stale figures if that response has not arrived yet.
        LendingTransferDialog(free, used, symbol, listener).show(supportFragmentManager, LendingActivity::class.java.name)
    }

    private fun cancelOrder(order: Order) {
        // The loading dialog is dismissed as the first step of the callback, so it closes on both
        // success and failure.
        LoadingDialog.obtain(this).show()
        subscribeIoMainResult(vinexService.cancelOrder(order)) { result ->
            LoadingDialog.dismiss(this)
            result.exceptionOrNull()?.let { t ->
                t.showError(supportFragmentManager)
            }
            if (result.isSuccess) {
                (findViewById<RecyclerView>(ViewIds.rvOpenOrders)?.adapter as? OrderListAdapter)?.removeOrder(order)
                // Posts a ForceRefreshEvent so other EventBus subscribers can reload after the
                // cancel.
                EventBus.getDefault().post(ForceRefreshEvent())
                getString(R.string.cancel_order_successful).showMessageDialog(supportFragmentManager, DialogType.SUCCESS)
                // The order object is marked CANCELLED and then passed to submitOrder, after the
                // row has already been removed from the open-orders list.
                order.status = Order.OrderStatus.CANCELLED
                vinexService.submitOrder(order)
                loadBalances()
            }
        }
    }

    /**
     * buy = true shows the Borrow tab and false the Lend tab. The parameter defaults to true, so
     * initViews opens on Borrow.
     */
    @SuppressLint("SetTextI18n")
    private fun updateBuySellMode(buy: Boolean = true) {
        borrowMode = buy
        val market = this.market
        if (buy) {
            findViewById<TextView>(ViewIds.tvTradeTitle).text = "${getString(R.string.buy)} ${market.tokenTo?.symbol}"
            var colorInt = getColor(R.color.green_1)
            findViewById<TextView>(ViewIds.tvTradeTitle).setTextColor(colorInt)
            findViewById<TextView>(ViewIds.tvFee).setTextColor(colorInt)
            (findViewById<Button>(ViewIds.btnBuyOrSell) as? MDButton)?.setBorderColor(colorInt)
            (findViewById<Button>(ViewIds.btnBuyOrSell) as? MDButton)?.setShadowColor(colorInt)
            findViewById<Button>(ViewIds.btnBuyOrSell).setTextColor(getColor(resolveThemeAttr(this, R.attr.button_success_text_color)))
            findViewById<TextView>(ViewIds.tvBorrowTab).setTextColor(getColor(resolveThemeAttr(this, R.attr.primary_text_color)))
            findViewById<View>(ViewIds.borrowTabIndicator).setBackgroundColor(getColor(resolveThemeAttr(this, R.attr.primary_text_color)))
            findViewById<TextView>(ViewIds.tvLendTab).setTextColor(getColor(R.color.grey_3))
            findViewById<View>(ViewIds.lendTabIndicator).setBackgroundColor(getColor(R.color.grey_3))
            // In the buy branch the button text is set twice; the assignment further down replaces
            // this one, so the button reads "Borrow" and the tokenFrom symbol.
            findViewById<Button>(ViewIds.btnBuyOrSell).text = "${getString(R.string.buy).toLowerCase().capitalize()} ${market.tokenTo?.symbol}"
            // Borrow mode shows the price block and hides the interest estimate block; lend mode
            // does the reverse.
            findViewById<RelativeLayout>(ViewIds.rlEstimate).hide()
            findViewById<RelativeLayout>(ViewIds.rlPrice).show()
            findViewById<Button>(ViewIds.btnBuyOrSell).text = "Borrow ${market.tokenFrom?.symbol}"
            findViewById<GradientTextView>(ViewIds.tvCollateralUnit).text = market.tokenTo?.symbol
            findViewById<GradientTextView>(ViewIds.tvBalanceUnit).text = market.tokenTo?.symbol
            // Uses the balance cached from the last loadBalances call, formatted with the
            // collateral priority as its number of decimals.
            findViewById<GradientTextView>(ViewIds.tvLoanBalance).text = loanBalanceBorrow.formatWithUnit(maxDecimals = getCollateralPriority())
        } else {
            findViewById<TextView>(ViewIds.tvTradeTitle).text = "${getString(R.string.sell)} ${market.tokenTo?.symbol}"
            var colorInt = getColor(R.color.red)
            findViewById<TextView>(ViewIds.tvTradeTitle).setTextColor(colorInt)
            findViewById<TextView>(ViewIds.tvFee).setTextColor(colorInt)
            (findViewById<Button>(ViewIds.btnBuyOrSell) as? MDButton)?.setBorderColor(colorInt)
            (findViewById<Button>(ViewIds.btnBuyOrSell) as? MDButton)?.setShadowColor(colorInt)
            findViewById<Button>(ViewIds.btnBuyOrSell).setTextColor(getColor(resolveThemeAttr(this, R.attr.button_danger_text_color)))
            findViewById<TextView>(ViewIds.tvBorrowTab).setTextColor(getColor(R.color.grey_3))
            findViewById<View>(ViewIds.borrowTabIndicator).setBackgroundColor(getColor(R.color.grey_3))
            findViewById<TextView>(ViewIds.tvLendTab).setTextColor(getColor(resolveThemeAttr(this, R.attr.primary_text_color)))
            findViewById<View>(ViewIds.lendTabIndicator).setBackgroundColor(getColor(resolveThemeAttr(this, R.attr.primary_text_color)))
            // Replaced a few lines later by "Lend" and the tokenFrom symbol.
            findViewById<Button>(ViewIds.btnBuyOrSell).text = "${getString(R.string.sell).toLowerCase().capitalize()} ${market.tokenTo?.symbol}"
            findViewById<RelativeLayout>(ViewIds.rlEstimate).show()
            findViewById<RelativeLayout>(ViewIds.rlPrice).hide()
            findViewById<Button>(ViewIds.btnBuyOrSell).text = "Lend ${market.tokenFrom?.symbol}"
            findViewById<TextView>(ViewIds.tvInterestUnit).text = market.tokenFrom?.symbol
            findViewById<GradientTextView>(ViewIds.tvBalanceUnit).text = market.tokenFrom?.symbol
            findViewById<GradientTextView>(ViewIds.tvLoanBalance).text = loanBalanceLend.formatWithUnit(maxDecimals = getLoanPriority())
        }
        // Runs after the shared styling, so for pro users it overrides the button and tab text
        // colours set above.
        if (AppFlags.isProUser()) {
            val textActive = getThemeColor(this, R.attr.color_background)
            val textInactive = getThemeColor(this, R.attr.secondary_text_color)
            findViewById<Button>(ViewIds.btnBuyOrSell).setTextColor(textActive)
            if (buy) {
                findViewById<TextView>(ViewIds.tvBorrowTab).setTextColor(textActive)
                findViewById<TextView>(ViewIds.tvLendTab).setTextColor(textInactive)
                findViewById<Button>(ViewIds.btnBuyOrSell).setBackgroundResource(R.drawable.btn_green_gradient)
                findViewById<TextView>(ViewIds.tvFee).applyGradient(
                        getThemeColor(this, R.attr.color_increase),
                        getThemeColor(this, R.attr.color_increase_light)
                )
                // llBuy and llSell are looked up with safe calls, so a layout without them skips
                // these two lines.
                findViewById<View>(R.id.llBuy)?.setBackgroundResource(R.drawable.btn_green_gradient)
                findViewById<View>(R.id.llSell)?.setBackgroundResource(R.drawable.shape_border)
            } else {
                findViewById<TextView>(ViewIds.tvBorrowTab).setTextColor(textInactive)
                findViewById<TextView>(ViewIds.tvLendTab).setTextColor(textActive)
                findViewById<Button>(ViewIds.btnBuyOrSell).setBackgroundResource(R.drawable.btn_red_gradient)
                findViewById<TextView>(ViewIds.tvFee).applyGradient(
                    getThemeColor(this, R.attr.color_decrease_light),
                    getThemeColor(this, R.attr.color_decrease)
                )
                findViewById<View>(R.id.llBuy)?.setBackgroundResource(R.drawable.shape_border)
                findViewById<View>(R.id.llSell)?.setBackgroundResource(R.drawable.btn_red_gradient)
            }
        }
        // The amount hint always names the tokenFrom symbol, whichever mode is active.
        findViewById<TextInputLayout>(ViewIds.tilAmount).hint = "${getString(R.string.txt_amount)} ${market.tokenFrom?.symbol}"
    }

    fun placeOrder() {
        // An empty field gives 0 (or 0.0); any other text is parsed directly.
        val amount: Double = findViewById<TextInputEditText>(ViewIds.edtAmount).text?.takeIf { it.isNotEmpty() }?.toString()?.toDouble() ?: 0.0
        val period: Int = findViewById<TextInputEditText>(ViewIds.edtTerm).text?.takeIf { it.isNotEmpty() }?.toString()?.toInt() ?: 0
        val interest: Double = findViewById<TextInputEditText>(ViewIds.edtInterest).text?.takeIf { it.isNotEmpty() }?.toString()?.toDouble() ?: 0.0
        // Uses the same type codes that loadOrderBook uses to split the book: 10 for borrow, 11
        // for lend.
        val type = if (borrowMode) 10 else 11
        subscribeIoMainResult(vinexService.borrow(type, market.marketSymbol, amount, interest, period)) {
            if (it.isSuccess) {
                // Balances and orders reload only when the success dialog is dismissed, not when
                // the response arrives.
                AlertDialogFragment.Builder(supportFragmentManager)
                        .setType(DialogType.SUCCESS)
                        .setTitle(getString(R.string.txt_success))
                        .setMessage(getString(R.string.place_order_successful))
                        .setOnDismissListener {
                            loadBalances()
                            loadOrders()
                        }
                        .build()
            }
            it.exceptionOrNull()?.let { t ->
                t.showError(supportFragmentManager)
            }
        }
        // Runs right after the request is subscribed, without waiting for its result.
        ActivityTracker.track(this)
    }

    /**
     * Runs on every poll tick. A response with status 200 is parsed into OrderLending rows; any
     * other status is only logged.
     */
    fun loadOrderBook() {
        subscribeIoMainResult(vinexService.getOrderBook(market.marketSymbol)) { result ->
            if (result.isSuccess) {
                val json = result.getOrNull()!!
                if (json.getIntOrDefault("status") == 200) {
                    val data = json.getJsonElementOrNull("data")!!
                    val list = ArrayList<OrderLending>()
                    for (item in data) {
                        val order = OrderLending(
                                id = item.asJsonObject.getIntOrDefault("id"),
                                symbol = item.asJsonObject.getStringOrDefault("symbol"),
                                type = item.asJsonObject.getIntOrDefault("type"),
                                interest = item.asJsonObject.getBigDecimalOrDefault("interest"),
                                amount = item.asJsonObject.getBigDecimalOrDefault("amount"),
                                term = item.asJsonObject.getIntOrDefault("term"),
                                status = item.asJsonObject.getIntOrDefault("status"),
                        )
                        list.add(order)
                    }
                    // The padding below appends to this same list, so blank borrow rows also stay
                    // in the orders field.
                    orders.clear()
                    orders.addAll(list)
                    // Each side of the book is padded to six rows with blank orders
                    var blankBorrow = OrderLending(type = 10)
                    // Each blank side reuses a single instance, so padded rows are repeated
                    // references to one object.
                    var blankLend = OrderLending(type = 11)
                    val borrows = orders.count { it.type == 10 }
                    // Example: 2 borrow orders give 4 blank rows, which makes 6; with 8 or more
                    // orders, nothing is added.
                    val extraBorrowSlots = 6 - borrows
                    if (extraBorrowSlots > 0) {
                        repeat(extraBorrowSlots) {
                            orders.add(blankBorrow)
                        }
                    }
                    // Borrow side: the six highest interests, highest first.
                    val borrowOrders = orders.filter { it.type == 10 }.sortedByDescending { it.interest }.take(6)
                    // Lend side: sorted highest first, and takeLast keeps the six lowest. For
                    // example, [5, 3] stays [5, 3] and is then padded at the front to [blank,
                    // blank, blank, blank, 5, 3].
                    val lendOrders = orders.filter { it.type == 11 }.sortedByDescending { it.interest }.takeLast(6).toMutableList()
                    val extraLendSlots = 6 - lendOrders.size
                    if (extraLendSlots > 0) {
                        repeat(extraLendSlots) {
                            // Inserting at index 0 puts the blank rows at the top, so the real
                            // lend rows sit next to the price row.
                            lendOrders.add(0, blankLend)
                        }
                    }

                    val newList = mutableListOf<OrderLending>()
                    // The middle row carries lastPrice as its interest and -1 as its amount; its
                    // type is 10 when dailyChange is zero or more, and 11 otherwise.
                    val priceIndicator = OrderLending(type = if (market.dailyChange >= BigDecimal.ZERO) 10 else 11, interest = market.lastPrice, amount = BigDecimal(-1))
                    // The final list has lend rows on top, then the price row, then borrow rows:
                    // thirteen rows when each side is padded to six.
                    newList.addAll(lendOrders)
                    newList.add(priceIndicator)
                    newList.addAll(borrowOrders)
                    orderAdapter.submitList(newList)
                } else {
                    Log.d("dataVinex", json.toString())
                }
            }
            // Because this runs on every poll tick, a failing order book request raises an error
            // on each tick.
            result.exceptionOrNull()?.let {
                it.showError(supportFragmentManager)
            }
        }
    }

}
