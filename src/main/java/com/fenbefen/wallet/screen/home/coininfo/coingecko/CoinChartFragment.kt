/*
 * Shows one coin's price chart and a list of its stats, with the coin taken from a view model
 * shared with the host activity. When the context is ready, the chart and the period tabs are set
 * up, the stats cells are filled once, and the first chart load starts for the one-day period.
 * Selecting a tab maps its position to a Period and reloads. A successful load stores the series
 * in `points`, passes it to the marker view and plots it as entries keyed by index. The x-axis
 * formatter reads the shared `points` and `period` fields to turn an entry index back into a time
 * label, so `points` must be replaced before `plotChart` runs.
 */
package com.fenbefen.wallet.screen.home.coininfo.coingecko

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import chart.ChartPoint
import app.chart.view.MarketChartMarkerView
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.ChartTouchListener
import com.google.android.material.tabs.TabLayout
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseRxDialogFragment
import com.fenbefen.wallet.view.customviews.DisableScrollView
import com.fenbefen.wallet.view.customviews.EmptyRecyclerView
import com.fenbefen.wallet.view.customviews.MidasTabLayout
import com.fenbefen.wallet.view.customviews.PercentHomeView
import app.config.AppFlags
import app.config.DateFormats
import app.extensions.ChartGestureListener
import app.extensions.asDecimal
import app.extensions.formatWithUnit
import app.extensions.getErrorMessage
import app.extensions.getFragmentThemeColor
import app.extensions.getThemeColor
import app.extensions.resolveThemeAttr
import app.extensions.rxSingle
import app.coingecko.market.CoinInfoViewModel
import app.coingecko.market.InfoPairCell
import midas.service.coingecko.Coin
import midas.service.coingecko.CoingeckoSDK
import midas.service.coingecko.MarketChart
import renderer.CustomLineRenderer
import app.setup.ViewIds
import app.settings.DateUtils
import app.settings.ToastHelper
import java.math.BigDecimal
import java.util.Date
import kotlin.math.min

class CoinChartFragment : BaseRxDialogFragment() {

    /**
     * Because the view model is scoped to the activity, the activity must set `coin` on it before
     * this fragment becomes ready.
     */
    val viewModel: CoinInfoViewModel by activityViewModels()

    /**
     * Matches tab position 0, which is added first. The tab listener is attached only after all
     * tabs exist, so the first load takes its period from this field rather than from a selection
     * event.
     */
    private var period = Period.DAY1
    /**
     * Holds the series from the latest successful load. `xAxisFormatter` indexes into it with
     * chart x values.
     */
    private var points = listOf<ChartPoint>()

    /**
     * `key` is the tab label, and `days` is the range string passed to `getCoinChart`.
     */
    enum class Period(val key: String, val days: String) {
        MAX("MAX", "max"),
        MONTH3("3M", "90"),
        MONTH1("1M", "30"),
        DAY7("7D", "7"),
        DAY1("1D", "1")
    }


    /**
     * Both layouts must provide every view looked up through `ViewIds` in this class.
     */
    override fun getLayoutId(): Int {
        return if (AppFlags.isProUser()) R.layout.fragment_coin_price_chart_pro
        else R.layout.fragment_coin_price_chart
    }

    /**
     * The chart must be set up first, because `loadChart` clears the chart's highlight and its
     * result writes into the marker installed by `setupChart`.
     */
    override fun onContextReady(context: Context) {
        setupChart()
        setupTabs()

        showCoinStats()
        loadChart()
    }

    fun getCoin(): Coin? {
        return viewModel.coin
    }

    private fun loadChart() {
        // Clears any selected value, so the marker does not keep pointing at an index from the
        // previous series.
        requireView().findViewById<LineChart>(ViewIds.chart).highlightValue(null)

        // The SDK call runs inside `lifecycleScope`, wrapped as a single, and `subscribeResult`
        // hands back a `Result`.
        val coinResult =
            lifecycleScope.rxSingle {
                CoingeckoSDK.instance.getCoinChart(getCoin()?.id ?: "", period.days)
            }

        subscribeResult(coinResult) { result ->
            result.onSuccess { data ->
                this.points = data.map { ChartPoint(it.time, it.value.toFloat()) }
                requireView().findViewById<LineChart>(ViewIds.chart).marker?.let {
                    (it as? MarketChartMarkerView)?.data = points.map { x ->
                        MarketChart(
                            x.time,
                            x.value.toDouble()
                        )
                    }
                }
                // Entry index i in `plotChart` matches `points[i]`, because both lists map `data`
                // one-to-one in the same order.
                plotChart(data)
            }
            // On failure, `points`, the marker data and the plotted chart all keep the previous
            // series.
            result.onFailure {
                ToastHelper.showMessage(it.getErrorMessage())
            }
        }


    }

    private fun showCoinStats() {
        // With no coin, none of the stats views are touched.
        val coin = getCoin() ?: return

        requireView().findViewById<TextView>(ViewIds.rankTextView).text = coin.rank.toString()
        requireView().findViewById<TextView>(ViewIds.priceTextView).text =
            coin.price.asDecimal().formatWithUnit("$")
        requireView().findViewById<PercentHomeView>(ViewIds.percentHomeView)
            .setPercentValue(coin.marketCapChange24h.toDouble(), false)
        // Each pair is a label and a value, and the order of the adds is the display order.
        val cells = arrayListOf<Pair<String?, String?>>()
        cells.add(
            Pair(
                getString(R.string.txt_market_cap), coin.marketCap.asDecimal().formatWithUnit("$")
            )
        )
        cells.add(
            Pair(
                getString(R.string.txt_trading_volume),
                coin.totalVolume.asDecimal().formatWithUnit("$")
            )
        )
        cells.add(
            Pair(
                getString(R.string.txt_24h_high), coin.low24h.asDecimal().formatWithUnit("$")
            )
        )
        cells.add(
            Pair(
                getString(R.string.txt_24h_low), coin.high24h.asDecimal().formatWithUnit("$")
            )
        )

        // These two cells appear only when the value is strictly above zero. A value of 0 or below
        // leaves the cell out, so the list can hold between 8 and 10 cells.
        if (coin.priceChangePercent24h > BigDecimal.ZERO) {
            cells.add(
                Pair(
                    getString(R.string.txt_available_supply),
                    coin.priceChangePercent24h.asDecimal().formatWithUnit()
                )
            )
        }
        if (coin.priceChange24h > BigDecimal.ZERO) {
            cells.add(
                Pair(
                    getString(R.string.txt_total_supply),
                    coin.priceChange24h.asDecimal().formatWithUnit()
                )
            )
        }

        cells.add(
            Pair(
                getString(R.string.txt_alltime_high), coin.ath.asDecimal().formatWithUnit("$")
            )
        )
        // athDate is in milliseconds, as Date takes them.
        cells.add(
            Pair(
                getString(R.string.txt_alltime_high_date), DateUtils.formatDate(
                    Date(coin.athDate), DateFormats.instance.dateFormat
                )
            )
        )
        cells.add(
            Pair(
                getString(R.string.txt_alltime_low), coin.atl.asDecimal().formatWithUnit("$")
            )
        )
        // atlDate is in milliseconds as well.
        cells.add(
            Pair(
                getString(R.string.txt_alltime_low_date), DateUtils.formatDate(
                    Date(coin.atlDate), DateFormats.instance.dateFormat
                )
            )
        )

        // Clearing first keeps a repeated call from adding a second set of cells.
        requireView().findViewById<EmptyRecyclerView>(ViewIds.coinPairRecyclerView).removeAllCells()

        requireView().findViewById<EmptyRecyclerView>(ViewIds.coinPairRecyclerView)
            .addCellsFrom(cells) { InfoPairCell(it) }

        // The scroll to the top waits 250 ms so it runs after the new cells are added.
        // `scrollToChart` uses `view?` because the view may be gone by then.
        requireView().findViewById<DisableScrollView>(ViewIds.scrollView).postDelayed({
            scrollToChart()
        }, 250L)
    }

    private fun scrollToChart() {
        view?.findViewById<DisableScrollView>(ViewIds.scrollView)?.fullScroll(View.FOCUS_UP)
    }


    private fun setupChart() {
        with(requireView().findViewById<LineChart>(ViewIds.chart)) {
            description.setEnabled(false)
            isDoubleTapToZoomEnabled = false
            legend.setEnabled(false)

            // A gesture start calls `setScrolling(true)` on the scroll view and resets the price
            // text to the coin's current price, and a gesture end calls `setScrolling(false)`.
            val gestureListener = object : ChartGestureListener(this) {

                override fun onGestureStart(me: MotionEvent?, lastPerformedGesture: ChartTouchListener.ChartGesture?) {
                    requireView().findViewById<DisableScrollView>(ViewIds.scrollView).setScrolling(true)
                    requireView().findViewById<TextView>(ViewIds.priceTextView).text = getCoin()?.price?.asDecimal()?.formatWithUnit("$")
                }

                override fun onGestureEnd(me: MotionEvent?, lastPerformedGesture: ChartTouchListener.ChartGesture?) {
                    requireView().findViewById<DisableScrollView>(ViewIds.scrollView).setScrolling(false)
                }

                // The float y goes through `toString` into `BigDecimal`, so the digits shown match
                // the float's string form. A null entry shows "--".
                override fun onValueSelected(e: Entry?, h: Highlight?) {
                    this@CoinChartFragment.view?.findViewById<TextView>(ViewIds.priceTextView)?.text =
                        e?.let { BigDecimal(it.y.toString()).formatWithUnit("$") } ?: "--"
                }

            }
            setOnChartValueSelectedListener(gestureListener)
            onChartGestureListener = gestureListener
            // Called once by hand so the price text shows the current price at setup. This call
            // also sets scrolling to true on the scroll view.
            gestureListener.onGestureStart(null, null)


            val color = requireContext().getThemeColor(if (AppFlags.isProUser()) R.attr.secondary_text_color else R.attr.color_foreground)

            with(xAxis) {
                setPosition(XAxis.XAxisPosition.BOTTOM)
                setDrawGridLines(false)
                // Passing true forces exactly five evenly spaced labels, so the label positions
                // are often fractional indices, which the formatter truncates.
                setLabelCount(5, true)
                setTextColor(color)
                setValueFormatter(xAxisFormatter)
            }

            with(axisLeft) {
                setDrawGridLines(false)
                setDrawAxisLine(true)
                setDrawLabels(true)
                setDrawZeroLine(false)
                setLabelCount(5, true)
                setTextColor(color)
            }

            // Non-pro users always get the plain point icon
            val bitmap = BitmapFactory.decodeResource(
                this@CoinChartFragment.resources,
                (if (AppFlags.isDarkThemeSelected()) R.drawable.ic_point_portfolio_dark_pro else R.drawable.ic_point_portfolio_pro)
                    .let { if (!AppFlags.isProUser()) R.drawable.ic_point_portfolio else it }
            )

            // The custom renderer is given the decoded point icon bitmap.
            renderer = CustomLineRenderer(
                this, animator, viewPortHandler, bitmap
            )

            // The marker starts with an empty list, and `loadChart` fills it after each successful
            // fetch.
            val markerView = MarketChartMarkerView(
                requireContext(),
                (if (AppFlags.isProUser()) R.layout.layout_chart_marker_pro else R.layout.layout_chart_marker),
                listOf()
            )
            markerView.chartView = this

            marker = markerView

            axisRight.setEnabled(false)
        }
    }

    private fun setupTabs() {

        // The order of these adds sets the positions that `updatePeriod` maps back to a Period.
        val tab: TabLayout = requireView().findViewById<MidasTabLayout>(ViewIds.tabLayout)
        tab.addTab(tab.newTab().setText(Period.DAY1.key))
        tab.addTab(tab.newTab().setText(Period.DAY7.key))
        tab.addTab(tab.newTab().setText(Period.MONTH1.key))
        tab.addTab(tab.newTab().setText(Period.MONTH3.key))
        tab.addTab(tab.newTab().setText(Period.MAX.key))

        if (AppFlags.isProUser()) {
            tab.setTabTextColors(
                ContextCompat.getColor(requireContext(), R.color.grey_1),
                ContextCompat.getColor(requireContext(), requireContext().resolveThemeAttr(R.attr.color_primary))
            )
        } else {
            tab.setTabTextColors(
                ContextCompat.getColor(requireContext(), requireContext().resolveThemeAttr(R.attr.secondary_text_color)),
                ContextCompat.getColor(requireContext(), requireContext().resolveThemeAttr(R.attr.primary_text_color))
            )
        }

        tab.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {}
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            // Reselecting the current tab does nothing. Only a new selection updates the period
            // and fetches again.
            override fun onTabSelected(tab: TabLayout.Tab) {
                updatePeriod()
                loadChart()
            }
        })
    }

    private fun updatePeriod() {
        // Any position outside 0 to 4, such as -1 when no tab is selected, falls back to MONTH1.
        period = when (requireView().findViewById<MidasTabLayout>(ViewIds.tabLayout).getSelectedTabPosition()) {
            0 -> Period.DAY1
            1 -> Period.DAY7
            2 -> Period.MONTH1
            3 -> Period.MONTH3
            4 -> Period.MAX
            else -> Period.MONTH1
        }
    }

    // Formats the x-axis index as the time of the matching chart point
    val xAxisFormatter: ValueFormatter = object : ValueFormatter() {
        override fun getFormattedValue(value: Float): String {
            // With 10 points, 9.6 truncates to 9 and 12 is clamped to 9. With no points the index
            // is -1, which gives "". -0.5 truncates to 0, but -2 gives "".
            val index = min(value.toInt(), points.size - 1)
            return if (index < 0 || index >= points.size) "" else {
                // The one-day range labels hours and minutes, and every longer range labels the
                // date.
                when (period) {
                    Period.DAY1 -> {
                        DateUtils.formatTimestamp(points[index].time, "HH:mm")
                    }
                    else -> {
                        DateUtils.formatTimestamp(points[index].time, "dd MMM yy")
                    }
                }
            }
        }
    }

    fun plotChart(data: List<MarketChart>) {
        // The x value is the list index, not the time, so points are spaced evenly whatever the
        // gaps between their timestamps are. Time labels come back through `xAxisFormatter`.
        val itemList = data.mapIndexed { index, chart ->
            Entry(index.toFloat(), chart.value.toFloat())
        }
        val chartDataSet = LineDataSet(itemList, "")
        with(chartDataSet) {
            setDrawCircles(false)
            setDrawValues(false)
            setColor(getFragmentThemeColor(R.attr.color_primary))
            setLineWidth(1f)
        }
        with(requireView().findViewById<LineChart>(ViewIds.chart)) {
            // Value labels are hidden twice, by `setDrawValues(false)` and by a transparent text
            // color. The line then animates in over 750 ms.
            this.data = LineData(chartDataSet).apply { setValueTextColor(Color.TRANSPARENT) }
            animateX(750)
            invalidate()
        }
    }
}
