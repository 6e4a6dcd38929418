/*
 * Shows a percentage, rounded to two decimals, in one GradientTextView and styles it by sign.
 * setValue picks one of three looks: zero in grey without an icon; a signed value with a theme
 * gradient and no icon for pro users; or, for other users, a signed value with an up or down icon
 * and a solid green or red color. getTextView returns that same text view so callers can style it
 * further.
 */
package com.fenbefen.wallet.view.customviews

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import app.config.AppFlags
import app.extensions.getAppDrawable
import app.extensions.getThemeColor
import com.fenbefen.wallet.android.R
import java.math.BigDecimal
import java.math.RoundingMode

class PercentView @JvmOverloads constructor(context: Context, attrs: AttributeSet) :
    RelativeLayout(context, attrs) {

    init {
        initViews(context)
    }

    private fun initViews(context: Context) {
        val view = View.inflate(context, R.layout.view_percent_value, null)
        view.layoutParams = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )
        addView(view)
    }

    @SuppressLint("SetTextI18n")
    fun setValue(context: Context?, value: BigDecimal) {
        // Any value that shows as 0.00 once rounded counts as zero, whatever its scale.
        if (value.setScale(2, RoundingMode.HALF_UP).signum() == 0) {
            // The two leading spaces are part of the zero text. This branch also clears any icon
            // left by an earlier nonzero call, and it needs a non-null context.
            findViewById<GradientTextView>(R.id.tvSuggest).text =
                "  ${value.setScale(2, RoundingMode.HALF_UP)}%"
            findViewById<GradientTextView>(R.id.tvSuggest).setTextColor(
                context!!.getColor(
                    R.color.grey_2
                )
            )
            findViewById<GradientTextView>(R.id.tvSuggest).setCompoundDrawablesRelativeWithIntrinsicBounds(
                null, null, null, null
            )
        } else {
            // The icon is chosen from the unrounded sign, which matches the rounded sign because
            // zero was handled above. For example, -0.006 rounds to -0.01 and gets the decrease
            // icon.
            val drawable = getAppDrawable(
                if (value > BigDecimal.ZERO) R.drawable.ic_increase else R.drawable.ic_decrease
            )
            findViewById<GradientTextView>(R.id.tvSuggest).text =
                String.format("%s%%", value.setScale(2, RoundingMode.HALF_UP))
            if (AppFlags.isProUser()) {
                // With a null context the gradient keeps its previous colors, but the text is
                // still updated.
                context?.let {
                    if (value >= BigDecimal.ZERO)
                        findViewById<GradientTextView>(R.id.tvSuggest).setGradientColors(
                            it.getThemeColor(R.attr.color_increase_light),
                            it.getThemeColor(R.attr.color_increase)
                        )
                    else
                        findViewById<GradientTextView>(R.id.tvSuggest).setGradientColors(
                            it.getThemeColor(R.attr.color_decrease_light),
                            it.getThemeColor(R.attr.color_decrease),
                        )
                }
                // Pro styling shows no icon, so any icon set by an earlier call is removed.
                findViewById<GradientTextView>(R.id.tvSuggest).setCompoundDrawablesRelativeWithIntrinsicBounds(
                    null, null, null, null
                )
            } else {
                findViewById<GradientTextView>(R.id.tvSuggest).setCompoundDrawablesRelativeWithIntrinsicBounds(
                    drawable, null, null, null
                )
                // Unlike the pro branch, this branch requires a non-null context.
                findViewById<GradientTextView>(R.id.tvSuggest).setTextColor(
                    context!!.getColor(
                        if (value >= BigDecimal.ZERO) R.color.green_1 else R.color.red
                    )
                )
            }
            findViewById<GradientTextView>(R.id.tvSuggest).compoundDrawablePadding = 15
        }
    }

    fun getTextView(): TextView {
        return findViewById<GradientTextView>(R.id.tvSuggest)
    }
}
