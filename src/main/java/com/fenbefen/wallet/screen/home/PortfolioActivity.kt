/*
 * Shows one selected portfolio's holdings as a token list, a pie chart and a custom legend, along
 * with a total USD balance and a weighted 24h change. The first portfolio is chosen in initViews,
 * and later ones come from the dialog or the event bus; each choice goes through selectPortfolio,
 * which calls loadPortfolio. A successful result refills pieNodeList and totalUsdBalance, which
 * updateBalanceHeader and buildPieEntries both read. setupPieChart calls populatePieChart, which
 * rebuilds pieLegendItems, the list shared with the legend adapter.
 */
package com.fenbefen.wallet.screen.home

import app.order.lending.PieLegendAdapter
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import app.midas.api.subscribeIoMainResult
import wallet.blockchain.BlockchainService
import app.home.cells.TokenCell
import chart.PieNode
import com.github.mikephil.charting.animation.Easing
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.google.android.flexbox.FlexboxLayoutManager
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseActivity
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.screen.portfolio.AddPortfolioActivity
import app.config.AppFlags
import app.config.Exchange
import app.portfolio.PortfolioDialog
import app.extensions.formatWithUnit
import app.extensions.getThemeColor
import app.extensions.logError
import app.extensions.resolveThemeAttr
import kotlinx.android.synthetic.main.activity_portfolio.*
import wallet.model.Portfolio
import wallet.model.Section
import org.greenrobot.eventbus.Subscribe
import app.settings.AppPreferences
import app.settings.Logger
import app.settings.PieValueFormatter
import app.settings.registerEventBus
import app.settings.unregisterEventBus
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.JustifyContent
import java.text.DecimalFormat
import java.util.Random

/**
 * Acts as the chart's selection listener, so tapping a slice writes that slice's label and
 * percentage into the hole centre.
 */
class PortfolioActivity : BaseActivity(), OnChartValueSelectedListener {
	/**
	 * True while a balance stream is pending; it blocks new loads and stops the portfolio dialog
	 * from opening, and it is cleared first in the result callback.
	 */
	private var isLoading: Boolean = false
	private var pieAdapter: PieLegendAdapter? = null
	/**
	 * Assigned in initViews before any load runs, so loadPortfolio can always read it.
	 */
	private lateinit var selectedPortfolio: Portfolio

	companion object {
		fun start(activity: Activity) {
			activity.startActivity(Intent(activity, PortfolioActivity::class.java))
		}
	}

	override fun getLayoutId() =
		if (AppFlags.isProUser()) R.layout.activity_portfolio_pro else R.layout.activity_portfolio

	override fun initViews() {
		// Picks the portfolio whose type name equals the saved preference, and falls back to the
		// Midas portfolio when nothing matches.
		val exchange = Portfolio.listForProfile()
			.firstOrNull { it.type.name == AppPreferences.getString("EXCHANGE_SELECTED") }
			?: Portfolio.getMidasPortfolio()
		selectedPortfolio = exchange
		// Starts the first load; the loadPortfolio call in onResume is skipped if this load is
		// still pending.
		selectPortfolio(exchange)

		rvLegend.layoutManager = FlexboxLayoutManager(this).apply {
			flexWrap = FlexWrap.WRAP
			flexDirection = FlexDirection.ROW
			justifyContent = JustifyContent.SPACE_AROUND
		}
		// The adapter holds the same pieLegendItems instance that populatePieChart clears and
		// refills before calling notifyDataSetChanged.
		pieAdapter = PieLegendAdapter(pieLegendItems)
		rvLegend.adapter = pieAdapter

		imgNext.setOnClickListener {
			if (isLoading) return@setOnClickListener
			val portfolioDialog = PortfolioDialog()
			portfolioDialog.setCancelableOnTouchOutside(true)
			portfolioDialog.show(supportFragmentManager, null)
			// The dialog is given selectPortfolio as its callback, so picking an entry reloads the
			// screen or opens the add flow.
			portfolioDialog.setPortfolio(selectedPortfolio, ::selectPortfolio)
		}

		if (!AppFlags.isProUser()) {
			rvTokens.setEmptyViewColor(resolveThemeAttr(R.attr.secondary_light))
		}
		rvTokens.isNestedScrollingEnabled = false

		imgBack.setOnClickListener { onBackPressed() }

		// Paired with the unregister in onDestroy, so onPortfolioAdded receives events for the
		// whole life of the activity.
		registerEventBus()
	}

	override fun onResume() {
		super.onResume()
		loadPortfolio()
	}

	override fun onDestroy() {
		unregisterEventBus()
		super.onDestroy()
	}

	/**
	 * Sum of balanceByUSD over the shown tokens, reset on every result; it is the denominator for
	 * both the change weights and the slice percentages.
	 */
	private var totalUsdBalance = 0f

	/**
	 * Averages dailyChange weighted by each token's share of the total; for 300 USD at +10 and 100
	 * USD at -2 the weights are 0.75 and 0.25, giving 7.5 - 0.5 = 7.0.
	 */
	private fun updateBalanceHeader(balances: List<Token>) {
		var totalDailyChange24 = 0.0
		// Skipping the loop when the total is zero avoids dividing by zero, and the header then
		// shows the reset state.
		if (pieNodeList.isNotEmpty() && totalUsdBalance != 0f) {
			for (i in balances.indices) {
				val weight: Float = (balances[i].balanceByUSD.toFloat()) / totalUsdBalance
				val impactPercentage24 = balances[i].dailyChange * weight
				totalDailyChange24 += impactPercentage24
			}
		}
		// An exact 0.0 result resets the widget instead of showing 0%.
		if(totalDailyChange24 == 0.0) {
			statsWidget.resetValueView()
		} else {
			statsWidget.setPercentValue(totalDailyChange24, AppFlags.isProUser())
		}
		tvBalance.text = totalUsdBalance.toBigDecimal().formatWithUnit("$")
	}

	private fun loadPortfolio() {
		if (isLoading) return
		isLoading = true
		loader.show()
		loaderOverlays.visibility = View.VISIBLE
		pieChart.visibility = View.INVISIBLE
		// The Midas portfolio is found by equality and reads on-chain balances, while any other
		// portfolio supplies its own stream.
		val stream = if (selectedPortfolio == Portfolio.getMidasPortfolio())
			BlockchainService.observeBalances(emptyArray())
		else
			selectedPortfolio.loadPortfolio()

		subscribeIoMainResult(stream) {
			isLoading = false
			if (isFinishing) return@subscribeIoMainResult
			loader.hide()
			loaderOverlays.visibility = View.GONE
			// The node list and total are cleared before the result is checked, so after a failure
			// they stay empty and only the error is logged.
			pieNodeList.clear()
			totalUsdBalance = 0f

			it.onFailure { error -> error.logError() }
			it.onSuccess {
				// Drops tokens whose balance string is exactly "0", then sorts ascending by USD
				// value with balanceBase breaking ties, and reverses so the largest comes first.
				val balances: List<Token> = it
					.filter { token -> token.balance != "0" }
					.sortedWith(compareBy({ token -> token.balanceByUSD }, { token -> token.balanceBase }))
					.reversed()
				rvTokens.setCells(balances.map { TokenCell(it) })
				for (token in balances) {
					val tokenData = PieNode().also {
						it.label = token.symbol
						it.balance = token.balanceByUSD.toFloat()
					}
					pieNodeList.add(tokenData)
					totalUsdBalance += token.balanceByUSD.toFloat()
				}
				updateBalanceHeader(balances)

				pieChart.visibility = View.VISIBLE
				if (pieNodeList.isNotEmpty()) {
					setupPieChart()
					rvLegend.visibility = View.VISIBLE
				} else {
					pieChart.clear()
					rvLegend.visibility = View.GONE
				}
			}
		}
	}

	/**
	 * One node per shown token, in the same largest-first order as the token list.
	 */
	private val pieNodeList = ArrayList<PieNode>()
	private val pieLegendItems = ArrayList<Section>()

	/**
	 * Turns each node into a percentage of the total and merges everything under 5% into one
	 * "Others" slice at the end; for a total of 1000 with 600, 370, 20 and 10, the slices are 60,
	 * 37 and Others 3.
	 */
	private fun buildPieEntries(): ArrayList<PieEntry> {
		val balances = ArrayList<PieEntry>()
		val thresholdPercentage = 5.0f
		if (pieNodeList.isNotEmpty() && totalUsdBalance != 0f) {
			var othersPercentage = 0f
			for (tokenItem in pieNodeList) {
				val percentage = (tokenItem.balance / totalUsdBalance) * 100.0f
				if(percentage < thresholdPercentage) {
					othersPercentage += percentage
				} else {
					balances.add(PieEntry(percentage, tokenItem.label))
				}
			}

			if (othersPercentage > 0)
				balances.add(
					PieEntry(othersPercentage, "Others")
				)
			rvLegend.visibility = View.VISIBLE
		} else {
			pieChart.clear()
			rvLegend.visibility = View.GONE
		}

		return balances
	}

	/**
	 * An EventBus subscriber: a posted Portfolio becomes the selection and is loaded at once.
	 */
	@Subscribe
	fun onPortfolioAdded(portfolio: Portfolio) {
		selectPortfolio(portfolio)
	}

	private fun selectPortfolio(portfolio: Portfolio) {
		// An Exchange.Add entry opens AddPortfolioActivity and leaves the current selection and
		// title unchanged.
		if (portfolio.type == Exchange.Add) AddPortfolioActivity.start(this)
		else {
			tvPortfolio.text = if (portfolio == Portfolio.getMidasPortfolio()) getString(R.string.midas_portfolio)
			else portfolio.name
			selectedPortfolio = portfolio
			loadPortfolio()
		}
	}

	private fun setupPieChart() {
		// The entries are already percentages, and the chart also shows its values in percent
		// mode.
		pieChart.setUsePercentValues(true)
		pieChart.getDescription().setEnabled(false)
		pieChart.setExtraOffsets(35f, 0f, 35f, 25f)
		pieChart.setDrawEntryLabels(true)
		pieChart.setDrawHoleEnabled(true)
		pieChart.setTransparentCircleColor(Color.WHITE)
		pieChart.setTransparentCircleAlpha(110)
		pieChart.holeRadius = 58f
		pieChart.transparentCircleRadius = 61f
		pieChart.rotationAngle = 0f
		pieChart.isHighlightPerTapEnabled = true
		pieChart.setRotationEnabled(false)
		pieChart.setOnChartValueSelectedListener(this)

		// The data is set before the animations start, so they run over the new slices.
		populatePieChart()

		pieChart.animateY(1400, Easing.EaseInOutQuad)
		pieChart.spin(1000, 0.0f, 45.0f, Easing.EaseInOutQuad)

		val legend = pieChart.legend
		legend.verticalAlignment = Legend.LegendVerticalAlignment.BOTTOM
		legend.horizontalAlignment = Legend.LegendHorizontalAlignment.CENTER
		legend.orientation = Legend.LegendOrientation.HORIZONTAL
		legend.setWordWrapEnabled(true)
		legend.form = Legend.LegendForm.CIRCLE
		legend.setDrawInside(false)
		legend.setXEntrySpace(7f)
		legend.setYEntrySpace(0f)
		legend.setYOffset(0f)
		// The chart's built-in legend is turned off; rvLegend shows the legend instead.
		legend.isEnabled = false

		// entry label styling
		pieChart.setEntryLabelColor(Color.WHITE)
		pieChart.setEntryLabelTextSize(12f)
		// This overrides the earlier setDrawEntryLabels(true), so slices carry no text labels.
		pieChart.setDrawEntryLabels(false)

		//Center Chart Text Style
		pieChart.setCenterTextSize(16f)
		pieChart.setHoleColor(getColor(R.color.transparent))
		pieChart.setCenterTextTypeface(Typeface.DEFAULT_BOLD)
		AppFlags.isProUser()
		pieChart.setCenterTextColor(getThemeColor(this, R.attr.secondary_text_color))
		// This replaces the offsets set at the top of this method.
		pieChart.setExtraOffsets(10f, 5f, 10f, -10f)
	}

	/**
	 * Builds the data set, gives every entry a matching legend row in the same colour, and then
	 * pushes the data to the chart.
	 */
	private fun populatePieChart() {
		val pieChartItems = buildPieEntries()
		val dataSet = PieDataSet(pieChartItems, "")

		dataSet.setSliceSpace(3f)
		dataSet.setSelectionShift(5f)

		val pieColors =
			resources.getIntArray(R.array.piechart_colors).toList()
		dataSet.setColors(pieColors)

		pieLegendItems.clear()
		for ((index, pieItem) in pieChartItems.withIndex()) {
			// Entries past the palette size reuse the palette in order, as the chart slices do.
			val pieColor = pieColors[index % pieColors.size]
			val decimalFormat = DecimalFormat("###,###,##0.00")
			val formattedValue = decimalFormat.format(pieItem.y)
			// Entries whose y is below 5 show the formatted value next to the label in the
			// legend.
			val legendName =
				if (pieItem.y < 5) pieItem.label + " (${formattedValue})"
				else pieItem.label
			pieLegendItems.add(
				Section(pieColor, legendName)
			)
		}
		// Safe-call, since the adapter may not exist yet when this runs.
		pieAdapter?.notifyDataSetChanged()

		dataSet.setValueLinePart1OffsetPercentage(80f)
		dataSet.setValueLinePart1Length(0.4f)
		dataSet.setValueLinePart2Length(0.3f)
		dataSet.setUsingSliceColorAsValueLineColor(true)
		dataSet.setValueLineWidth(2f)
		dataSet.setDrawValues(true)
		dataSet.setXValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE)
		dataSet.setYValuePosition(PieDataSet.ValuePosition.INSIDE_SLICE)

		val data = PieData(dataSet)
		data.setValueFormatter(PieValueFormatter(pieChart))
		data.setValueTextSize(11f)
		data.setValueTextColor(Color.WHITE)
		data.setDrawValues(true)
		data.setValueTypeface(Typeface.DEFAULT_BOLD)
		pieChart.setData(data)
		// Clears any earlier highlight, so the new data starts with no slice selected.
		pieChart.highlightValues(null)
		pieChart.invalidate()
	}

	override fun onNothingSelected() {
		// Deselecting only logs, and the centre text from the last selection stays.
		Logger.logError("Nothing selected")
	}

	override fun onValueSelected(e: Entry?, h: Highlight?) {
		// For a pie entry, value is the same percentage as y, so 37 shows as "37.00%" under the
		// label.
		val pieEntry = e as? PieEntry
		if (pieEntry != null) {
			val decimalFormat = DecimalFormat("###,###,##0.00")
			val formattedValue = decimalFormat.format(pieEntry.value)
			val centerText = "${pieEntry.label}\n${formattedValue}%"
			pieChart.setCenterText(centerText)
		}
	}
}
