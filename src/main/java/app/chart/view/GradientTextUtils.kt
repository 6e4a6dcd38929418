/*
 * Sets a linear gradient shader on the TextView's paint and redraws the view. A vertical gradient
 * runs down one line height; otherwise it runs diagonally to the measured text width and the text
 * size. Without startColor both ends are endColor, which gives a solid fill.
 */
package app.chart.view

import android.graphics.LinearGradient
import android.graphics.Shader
import android.widget.TextView

fun TextView.applyGradient(
  endColor: Int,
  startColor: Int? = null,
  vertical: Boolean = false
) {
  val shader = when (vertical) {
    true -> LinearGradient(
      0f,
      0f,
      0f,
      lineHeight.toFloat(),
      startColor ?: endColor,
      endColor,
      Shader.TileMode.CLAMP
    )
    false -> LinearGradient(
      0f,
      0f,
      paint.measureText(text.toString()),
      textSize,
      startColor ?: endColor,
      endColor,
      Shader.TileMode.CLAMP
    )
  }
  paint.shader = shader
  invalidate()
}
