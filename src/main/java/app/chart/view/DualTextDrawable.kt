/*
 * Draws two bold, centred labels side by side, the left one centred at a quarter of the canvas
 * width and the right one at three quarters, on a shared baseline. One paint serves both labels,
 * and its gradient shader is replaced before each drawText call. For pro users the label chosen by
 * reversed gets the primary colours and the other gets the secondary text colour; other users see
 * both labels in white.
 */
package app.chart.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import app.config.AppFlags
import app.extensions.getThemeColor
import app.extensions.spToPx
import com.fenbefen.wallet.android.R

internal class DualTextDrawable(
  private val context: Context,
  private val leftText: String,
  private val rightText: String,
  private val reversed: Boolean
) : Drawable() {
  /**
   * Built once in init; draw changes only its shader.
   */
  private val paint: Paint

  init {
    paint = createPaint()
  }

  private fun createPaint(): Paint {
    val paint = Paint()
    paint.color = context.resources.getColor(R.color.white)
    paint.isAntiAlias = true
    paint.style = Paint.Style.FILL
    paint.textAlign = Paint.Align.CENTER
    paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    paint.textSize = 14.spToPx().toFloat()
    return paint
  }

  private fun createGradient(active: Boolean, startX: Float, endX: Float, endY: Float): LinearGradient {
    var color1 = context.getColor(R.color.white)
    var color2 = context.getColor(R.color.white)
    if (AppFlags.isProUser()) {
      if (active) {
        color1 = context.getThemeColor(R.attr.color_primary)
        color2 = context.getThemeColor(R.attr.color_primary_light)
      } else {
        color1 = context.getThemeColor(R.attr.secondary_text_color)
        color2 = context.getThemeColor(R.attr.secondary_text_color)
      }
    }
    // The gradient runs diagonally down the bounds.
    return LinearGradient(startX, 0f, endX, endY, color1, color2, Shader.TileMode.CLAMP)
  }

  override fun draw(canvas: Canvas) {
    val bounds = Rect()
    paint.getTextBounds(rightText, 0, rightText.length, bounds)
    // Both labels are centred vertically using the right label's height: with a 40 px clip height
    // and a 10 px text height the baseline is at 25.
    val baselineY = canvas.clipBounds.height() / 2 + bounds.height() / 2
    // With a 200 px clip width, the left label is centred at 50 with a gradient from 0 to 100, and
    // the right label at 150 with a gradient from 150 to 200.
    val leftCenterX = (canvas.clipBounds.width() / 4).toFloat()
    // The left label is active when reversed is false, and the right label is active when it is
    // true.
    paint.shader = createGradient(!reversed, 0f, leftCenterX * 2, getBounds().height().toFloat())
    canvas.drawText(leftText, 0, leftText.length, leftCenterX, baselineY.toFloat(), paint)
    val rightCenterX = leftCenterX * 3f
    paint.shader = createGradient(reversed, rightCenterX, leftCenterX * 4, getBounds().height().toFloat())
    canvas.drawText(rightText, 0, rightText.length, rightCenterX, baselineY.toFloat(), paint)
  }

  override fun setAlpha(alpha: Int) {}

  override fun setColorFilter(colorFilter: ColorFilter?) {}

  override fun getOpacity(): Int {
    return PixelFormat.TRANSLUCENT
  }
}
