/*
 * Builds a SimpleTooltip builder preset with theme colours, bottom placement, touch dismissal,
 * padding and arrow size; callers such as setSnackbarOnClick add the anchor view and text, then
 * build and show it.
 */
package app.settings

import android.content.Context
import android.view.Gravity
import app.extensions.getThemeColor
import com.fenbefen.wallet.android.R

/** Creates themed tooltip builders. */
object TooltipFactory {
    fun createTooltipBuilder(context: Context): io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip.Builder {
        // The background colour is reused for the arrow so both read as one shape.
        val backgroundStrokeColor = context.getThemeColor(R.attr.color_background)
        val textColor = context.getThemeColor(R.attr.primary_text_color)

        // The tooltip closes on any touch inside or outside it; arrow sizes are converted from dp
        // and truncated to whole pixels.
        return io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip.Builder(context)
            .gravity(Gravity.BOTTOM)
            .dismissOnOutsideTouch(true)
            .dismissOnInsideTouch(true)
            .focusable(true)
            .backgroundColor(backgroundStrokeColor)
            .arrowColor(backgroundStrokeColor)
            .textColor(textColor)
            .transparentOverlay(false)
            .modal(false)
            .padding(R.dimen._8sdp)
            .arrowHeight(io.github.douglasjunior.androidSimpleTooltip.SimpleTooltipUtils.pxFromDp(10f).toInt().toFloat())
            .arrowWidth(io.github.douglasjunior.androidSimpleTooltip.SimpleTooltipUtils.pxFromDp(8f).toInt().toFloat())
    }
}
