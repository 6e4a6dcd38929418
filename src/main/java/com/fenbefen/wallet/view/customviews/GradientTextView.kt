/*
 * Draws TextView text with a two-colour linear gradient shader, or in a plain colour when the two
 * colours match or one of them is white. Colours and direction come from XML attributes or
 * setGradientColors. Every change goes through applyColors, and onLayout reruns it whenever the
 * bounds change, because the gradient spans the view's current width or height.
 */
package com.fenbefen.wallet.view.customviews

import android.content.Context
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import app.setup.StyleableAttrs

class GradientTextView : AppCompatTextView {
    /**
     * When true the gradient runs top to bottom over the height; otherwise it runs left to right
     * over the width.
     */
    private var vertical = false
    private var startColor = Color.WHITE
    private var endColor = Color.WHITE

    constructor(context: Context, attrs: AttributeSet?) : this(
        context,
        attrs,
        android.R.attr.textViewStyle
    )

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        readAttributes(context, attrs)
    }

    private fun applyColors() {
        // -1 is Color.WHITE, so white counts as no colour here. The first non-white colour is
        // drawn solid, and if both colours are white nothing changes. super.setTextColor is called
        // so that the override below does not reset both colours.
        if (startColor == -1 || endColor == -1 || startColor == endColor) {
            listOf(startColor, endColor).firstOrNull { it != -1 }?.also {
                this.paint.shader = null
                super.setTextColor(it)
            }

            return
        }

        val linearGradientArgs = if (vertical)
            arrayOf(0f, 0f, 0f, height.toFloat())
        else
            arrayOf(0f, 0f, width.toFloat(), 0f)

        val linearGradient = LinearGradient(
            linearGradientArgs[0], linearGradientArgs[1],
            linearGradientArgs[2], linearGradientArgs[3],
            startColor, endColor, Shader.TileMode.CLAMP
        )
        this.paint.shader = linearGradient
        invalidate()
    }

    private fun readAttributes(context: Context, attrs: AttributeSet?) {
        if (attrs != null) {
            context.obtainStyledAttributes(attrs, StyleableAttrs.GradientTextView).also {
                vertical = it.getBoolean(StyleableAttrs.GradientTextView_gtv_vertical, false)
                startColor = it.getColor(StyleableAttrs.GradientTextView_gtv_startColor, Color.WHITE)
                endColor = it.getColor(StyleableAttrs.GradientTextView_gtv_endColor, Color.WHITE)
            }.recycle()
        }
        // Alpha is the top byte. For 0x80FFFFFF, shr 24 gives -128 and masking with 255 gives 128,
        // so the colour list is made opaque. The ColorStateList overload leaves the gradient
        // colours untouched.
        val alpha = textColors.defaultColor shr 24 and 255
        if (alpha < 255) {
            setTextColor(textColors.withAlpha(255))
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        if (changed) {
            applyColors()
        }
    }

    fun setGradientColors(startColor: Int, endColor: Int) {
        this.startColor = startColor
        this.endColor = endColor

        applyColors()
    }

    override fun setTextColor(color: Int) {
        startColor = color
        endColor = color

        applyColors()
        super.setTextColor(color)
    }
}
