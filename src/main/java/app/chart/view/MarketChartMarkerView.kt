/*
 * Chart marker that shows the price and date of the highlighted entry, looked up in data by the
 * entry's x value, and sits centred above the point. data can be replaced so that later highlights
 * read the new list.
 */
package app.chart.view

import android.content.Context
import android.widget.TextView
import app.config.DateFormats
import app.extensions.formatWithUnit
import app.settings.formatWithPattern
import app.settings.toDate
import com.github.mikephil.charting.data.Entry
import com.fenbefen.wallet.android.R
import java.math.BigDecimal
import midas.service.coingecko.MarketChart

internal class MarketChartMarkerView(context: Context, layoutResource: Int, data: List<MarketChart>) :
  com.github.mikephil.charting.components.MarkerView(context, layoutResource) {
  var data: List<MarketChart> = data

  private val contentView: TextView = findViewById(R.id.tvContent)

  init {
    x = (-(width / 2)).toFloat()
    y = -height.toFloat()
  }

  /**
   * The entry's x value is used as an index into data. Any failure is swallowed, so the marker
   * keeps its previous text.
   */
  override fun refreshContent(e: Entry, highlight: com.github.mikephil.charting.highlight.Highlight) {
    try {
      val index = e.x.toInt()
      val price = data[index].value
      val priceTextWithCurrency = BigDecimal("$price").formatWithUnit("$")
      // Times that are an exact multiple of 86,400,000 get the date-only format: 172800000 shows a
      // date, and 172800001 shows a date and time.
      val dateFormat = when (data[index].time % (24 * 60 * 60 * 1000L) == 0L) {
        true -> DateFormats.instance.dateFormat
        else -> DateFormats.instance.dateTimeFormat
      }
      val formattedDate = data[index].time.toDate().formatWithPattern(dateFormat)
      val text = "$priceTextWithCurrency\n$formattedDate"
      contentView.text = text
    } catch (e: Exception) {
    }
    // Runs even when the lookup failed, so the marker still lays out with its old text.
    super.refreshContent(e, highlight)
  }

  override fun getOffset(): com.github.mikephil.charting.utils.MPPointF {
    val xOffset = (-(width / 2)).toFloat()
    // Centred horizontally, with its bottom edge 30 px above the point.
    return com.github.mikephil.charting.utils.MPPointF(xOffset, -height - 30f)
  }
}
