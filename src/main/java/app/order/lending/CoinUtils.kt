/*
 * Top-level helpers that put coin icons, formatted text and formatted times into views.
 * loadCoinIcon builds its image address from a mutable base prefix, and setBaseUrl replaces that
 * prefix for every later call.
 */
package app.order.lending

import android.annotation.SuppressLint
import android.widget.ImageView
import android.widget.TextView
import app.extensions.loadImageInto
import app.settings.DateUtils
import app.text.StringUtils

private var baseUrl = "https://jalveno.com/api/coins/"

fun setBaseUrl(url: String) {
    baseUrl = url
}

fun loadCoinIcon(imageView: ImageView, coin: String) {
    // The address is prefix + coin + ".png"; for example, coin "btc" loads the prefix followed by
    // "btc.png".
    imageView.loadImageInto(baseUrl + coin + ".png")
}

@SuppressLint("SetTextI18n")
fun setFormattedText(textView: TextView, text: String) { textView.text = StringUtils.formatText(text) }

fun setFormattedTime(textView: TextView, time: Long) {
    textView.text = DateUtils.formatMillis(time)
}
