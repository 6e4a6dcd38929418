package app.settings

import android.content.Context
import app.extensions.getThemeColor
import com.fenbefen.wallet.android.R

/** Creates themed tooltip builders. */
object TooltipFactory {
    fun createTooltipBuilder(context: Context): me.g_2.j_2 {
        // Colours are read from the current theme on every call, so a builder made after a theme
        // change uses the new values.
        val backgroundStrokeColor = context.getThemeColor(R.attr.color_background)
        val textColor = context.getThemeColor(R.attr.primary_text_color)

        // The builder is returned unshown, so each caller can finish configuring it.
        return me.g_2.j_2(context)
            .N(80)
            .L(true)
            .K(true)
            .M(true)
            .G(backgroundStrokeColor)
            .D(backgroundStrokeColor)
            .R(textColor)
            .S(false)
            .O(false)
            .P(R.dimen._8sdp)
            .E(me.h_2.f(10f).toInt().toFloat())
            .F(me.h_2.f(8f).toInt().toFloat())
    }
}
