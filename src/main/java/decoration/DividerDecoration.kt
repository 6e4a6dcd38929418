/*
 * getItemOffsets reserves a strip below each row and onDraw paints that same strip. Both skip the
 * row that isLast picks, so the line sits in the gap and not over any content.
 */
package decoration

import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import androidx.annotation.ColorInt
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.roundToInt

/**
 * A 1dp line of the given colour below every row of a vertical list except the last.
 */
class DividerDecoration(@ColorInt color: Int = DEFAULT_COLOR) : RecyclerView.ItemDecoration() {

    private val paint = Paint().apply { this.color = color }

    /**
     * The density is rounded and never goes under 1px: a density of 2.75 gives 3px, and 0.75 gives
     * 1px.
     */
    private fun heightPx(parent: RecyclerView) =
        (parent.resources.displayMetrics.density).roundToInt().coerceAtLeast(1)

    private fun isLast(view: View, parent: RecyclerView): Boolean {
        val position = parent.getChildAdapterPosition(view)
        val count = parent.adapter?.itemCount ?: 0
        // A view with no adapter position, such as one being removed, counts as last and gets no
        // line.
        return position == RecyclerView.NO_POSITION || position >= count - 1
    }

    override fun getItemOffsets(outRect: android.graphics.Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(0, 0, 0, if (isLast(view, parent)) 0 else heightPx(parent))
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val height = heightPx(parent)
        val left = parent.paddingLeft.toFloat()
        val right = (parent.width - parent.paddingRight).toFloat()
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (isLast(child, parent)) continue
            // Adding translationY keeps the line with its row while the row is animated.
            val top = child.bottom.toFloat() + child.translationY
            c.drawRect(left, top, right, top + height, paint)
        }
    }

    companion object {
        /** 12% black: a faint line on light and dark rows alike. */
        const val DEFAULT_COLOR = 0x1F000000
    }
}
