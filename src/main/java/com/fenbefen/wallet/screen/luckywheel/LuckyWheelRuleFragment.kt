/*
 * Shows the lucky-wheel rules and a disclaimer in a transparent WebView. The page is an HTML
 * string built from a string-array resource and theme colours. A back button closes the screen,
 * and the base class loads a banner ad. initViews runs after inflation, so the view lookups can
 * succeed, but each `!!` throws if the layout lacks that id.
 */
package com.fenbefen.wallet.screen.luckywheel

import android.graphics.Color
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import app.extensions.getHexColor
import app.setup.ViewIds
import com.google.android.gms.ads.AdView
import com.fenbefen.wallet.android.R
import java.util.Locale

class LuckyWheelRuleFragment : LuckyWheelBaseFragment(), View.OnClickListener {

    override fun getLayoutId(): Int {
        return R.layout.fragment_luckywheel_rule
    }

    override fun initViews() {
        view?.findViewById<ImageView>(ViewIds.lc_back)!!.setOnClickListener(this)
        view?.findViewById<WebView>(ViewIds.webview_rule)!!.loadDataWithBaseURL(
            null, buildRuleHtml(), "text/html", "utf-8", null)
        view?.findViewById<WebView>(ViewIds.webview_rule)!!.setBackgroundColor(Color.TRANSPARENT);
        loadAd(view?.findViewById<AdView>(ViewIds.mAdView))

    }
    fun buildRuleHtml(): String {
        var rule = ""
        var warning = ""
        val keyValues = resources.getStringArray(R.array.luckywheel_rule).toList()
        // The first three array entries are the warnings and the rest are the rules; with 8
        // entries, indices 0–2 become warnings and 3–7 become rules. An array with fewer than
        // three items makes subList throw.
        val rules = keyValues.subList(3, keyValues.size)
        val warnings = keyValues.subList(0, 3)
        val background = getHexColor(requireContext(), R.attr.color_luckywheel_background)
        val foreground = getHexColor(requireContext(), R.attr.color_luckywheel_foreground)
        val textColor = getHexColor(requireContext(), R.attr.secondary_text_color)
        for (item in rules) {
            // Items are inserted into the markup as they are, so tags inside the resource strings
            // render as HTML.
            rule += "<li style='color: $textColor;'><span style='color: $textColor;'><span>$item</span></span></li><br/>"
        }
        for (item in warnings) {
            warning += "<li style='color: #F28F34;'><span style='color: #F28F34;'><span>$item</span></span></li><br/>"
        }
        val title :String = getString(R.string.rule_luckywheel)
        val titleWa :String = getString(R.string.disclaimer_warning)
        // Theme colours are inlined as hex strings. The warning items, rule and title always use a
        // fixed orange, and the disclaimer title is upper-cased with the device's default locale.
        return """<html>
  <style>
ul {
    list-style: none;
    padding-left: 15px;
}
ul li::before {
    content: '\2022';
    color: $background;
    font-weight: bold;
    display: inline-block;
    width: 1em;
}
hr.line {
    height: 1px;
    margin-left:0;
    background-color: #F28F34;
    border: none;
    margin-top:-16px;
    width:16px
}</style>
</head>
<body style='margin:0px'>
<div style=' background-color:$background; padding-left:16px; padding-right:16px;padding-top:4px;'>
<h3 style= 'color:$textColor;' >${title}</h3>
<hr class='line' style='background-color:$textColor;' />
$rule</div>
<div style=' background-color:$foreground ;padding-left:16px; padding-right:16px; padding-top:4px;'>
<h3 style= 'color: #F28F34'; >${titleWa.uppercase(Locale.getDefault())}</h3>
<hr class='line' style='background-color:#F28F34;' />
$warning</div>
</body>
</html>"""
    }

    override fun onClick(v: View?) {
        if (v == view?.findViewById<View>(ViewIds.lc_back)) {
            finish()
        }

    }

}
