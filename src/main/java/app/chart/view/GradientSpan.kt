/*
 * Fills spanned text with a gradient through the given colours, one text size per colour, rotated
 * 90 degrees so it runs across the text and mirrored past its end; for example, 3 colours at a 40
 * px text size repeat every 120 px.
 */
package app.chart.view

import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.UpdateAppearance

internal class GradientSpan(private val colors: IntArray) : CharacterStyle(), UpdateAppearance {
  override fun updateDrawState(tp: TextPaint) {
    tp.style = Paint.Style.FILL
    val textSize = tp.textSize
    val shader = LinearGradient(0f, 0f, 0f, textSize * colors.size, colors, null, Shader.TileMode.MIRROR)
    val matrix = Matrix().apply {
      setRotate(90f)
    }
    shader.setLocalMatrix(matrix)
    tp.shader = shader
  }
}
