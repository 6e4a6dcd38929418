package renderer

import android.graphics.Bitmap
import android.graphics.Canvas
import com.github.mikephil.charting.animation.ChartAnimator
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider
import com.github.mikephil.charting.renderer.LineChartRenderer
import com.github.mikephil.charting.utils.ViewPortHandler

/**
 * Line renderer that marks each highlighted value with [pointBitmap], centred on the point, on top
 * of the usual highlight line.
 */
class CustomLineRenderer(
    chart: LineDataProvider,
    animator: ChartAnimator,
    viewPortHandler: ViewPortHandler,
    private val pointBitmap: Bitmap?
) : LineChartRenderer(chart, animator, viewPortHandler) {

    override fun drawHighlighted(c: Canvas, indices: Array<Highlight>?) {
        super.drawHighlighted(c, indices)
        val bitmap = pointBitmap ?: return
        indices?.forEach { high ->
            c.drawBitmap(bitmap, high.drawX - bitmap.width / 2f, high.drawY - bitmap.height / 2f, null)
        }
    }
}
