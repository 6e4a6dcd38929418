/*
 * Shows a fear-and-greed reading in a home-screen cell: a gauge set from the range's code, the
 * start time as a date, and the classification text coloured by its wording. Tapping the source
 * label opens a web page in the in-app web view. Tapping the info icon shows a tooltip anchored to
 * that icon. Every value and handler is set again on each bind from the range given at
 * construction.
 */
package app.home.cells

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import app.cell.CellAdapter
import app.cell.CellViewHolder
import app.extensions.getAppColor
import app.settings.DateUtils
import app.settings.TooltipFactory
import app.setup.ViewIds

import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.screen.webview.WebViewActivity
import com.fenbefen.wallet.view.customviews.GaugeChart

import wallet.model.ClassifiedRange

class FearGreedCell(val classifiedRange: ClassifiedRange) : CellAdapter<ClassifiedRange>(classifiedRange) {

    override val layoutRes: Int
        get() = R.layout.cell_home_fear_and_greed

    private fun openFearGreedSite(context: Context) {
        WebViewActivity.start(context, "https://alternative.me/crypto/fear-and-greed-index/")
    }

    private fun showFearGreedInfo(context: Context, view: View) {
        TooltipFactory.createTooltipBuilder(view.context)
            .anchorView(view)
            .text(context.getString(R.string.fear_greed_content))
            .build()
            .show()
    }

    override fun bindView(holder: CellViewHolder, position: Int, context: Context, payload: Any?) {
        with(holder.view) {

            // The range's code is passed straight to the gauge as its percent.
            findViewById<GaugeChart>(ViewIds.gaugeChart).setPercent(classifiedRange.code)
            findViewById<TextView>(ViewIds.txtUpdatedTime).text =
                DateUtils.formatTimestamp(classifiedRange.startTime, "MMM dd yyyy")
            findViewById<TextView>(ViewIds.txtPoweredBy).text = "${context.getString(R.string.powered_by)}:"
            findViewById<TextView>(ViewIds.txtUpdatedAt).text = "${context.getString(R.string.txt_updated_at)}:"
            val classification = classifiedRange.classification
            findViewById<TextView>(ViewIds.txtClassification).text = classification
            // The checks are case-insensitive substring tests, with Greed tested first: "Extreme
            // Greed" gives green, "Extreme Fear" gives red, and anything else, such as "Neutral",
            // gives yellow. A text that held both words would be green.
            when {
                classification.contains("Greed", true) ->
                    findViewById<TextView>(ViewIds.txtClassification).setTextColor(getAppColor(R.color.green_1))
                classification.contains("Fear", true) ->
                    findViewById<TextView>(ViewIds.txtClassification).setTextColor(getAppColor(R.color.red))
                else ->
                    findViewById<TextView>(ViewIds.txtClassification).setTextColor(getAppColor(R.color.yellow))
            }

            // The click handlers capture the bind's context, which opens the page and supplies the
            // tooltip text.
            findViewById<TextView>(ViewIds.txtSource).setOnClickListener { openFearGreedSite(context) }
            findViewById<ImageView>(ViewIds.imvInfo).setOnClickListener { v-> showFearGreedInfo(context, v) }
        }
    }
}
