/*
 * Shows a percentage change on the home screen, inflating a pro or regular layout once at
 * construction. setPercentValue formats the value and colours it by sign, with a gradient for pro
 * users and a coloured arrow icon otherwise. resetValueView shows a placeholder instead. Both look
 * up the text view by ViewIds.percentText, so the inflated layout must contain it.
 */
package com.fenbefen.wallet.view.customviews

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import app.config.AppFlags
import app.extensions.getAppDrawable
import app.extensions.getThemeColor
import app.setup.ViewIds
import com.fenbefen.wallet.android.R

class PercentHomeView(context: Context, attributeSet: AttributeSet) : RelativeLayout(context, attributeSet) {

    init {
        this.inflateLayout(context)
    }

    private fun inflateLayout(context: Context) {
        // The pro flag is read only here, so the layout does not change if the flag changes later.
        val resId = if (!AppFlags.isProUser()) { R.layout.view_percent_home } else { R.layout.view_percent_home_pro }

        val bodyView = View.inflate(context, resId, null)
        bodyView.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        this@PercentHomeView.addView(bodyView)
    }

    fun resetValueView() {
        val indicatorView = this@PercentHomeView.findViewById<TextView>(ViewIds.percentText)

        indicatorView.text = "--"
        val textColor = if (AppFlags.isProUser()) getThemeColor(context, R.attr.color_background) else getThemeColor(context, R.attr.secondary_text_color)
        indicatorView.setTextColor(textColor)

        if (!AppFlags.isProUser()) {
            indicatorView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null)
        }
    }

    fun setPercentValue(value: Double, changePlacesOnly: Boolean = false) {
        val indicatorView = this@PercentHomeView.findViewById<TextView>(ViewIds.percentText)

        // Two decimals plus a literal percent sign: 3.456 gives "3.46%" and -0.5 gives "-0.50%".
        // The decimal mark follows the default locale.
        indicatorView.text = "%.2f%%".format(value)

        if (AppFlags.isProUser()) {
            // On a GradientTextView this first sets a solid colour. The gradient below replaces
            // it, and with changePlacesOnly the solid colour stays.
            indicatorView.setTextColor(getThemeColor(context, R.attr.color_background))

            if (!changePlacesOnly) {
                if (value >= 0) {
                    val startColor = getThemeColor(context, R.attr.color_increase_light)
                    val endColor = getThemeColor(context, R.attr.color_increase)

                    (indicatorView as? GradientTextView)?.setGradientColors(startColor, endColor)
                } else {
                    val startColor = getThemeColor(context, R.attr.color_decrease_light)
                    val endColor = getThemeColor(context, R.attr.color_decrease)

                    (indicatorView as? GradientTextView)?.setGradientColors(startColor, endColor)
                }

                indicatorView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen._11sdp))
            }

        } else {
            // Zero is shown as an increase here and in the pro branch.
            val drawableIcon = getAppDrawable(if (value >= 0) R.drawable.ic_increase else R.drawable.ic_decrease)
            val textColor = if (value >= 0) R.color.green_1 else R.color.red
            indicatorView.setTextColor(context.getColor(textColor))
            indicatorView.setCompoundDrawablesRelativeWithIntrinsicBounds(drawableIcon, null, null, null)
            // Padding is set in pixels, so its on-screen size varies with screen density.
            indicatorView.compoundDrawablePadding = 15
        }
    }
}
