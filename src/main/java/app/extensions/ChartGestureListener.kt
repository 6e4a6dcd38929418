package app.extensions

import android.view.MotionEvent
import com.github.mikephil.charting.charts.Chart
import com.github.mikephil.charting.listener.ChartTouchListener
import com.github.mikephil.charting.listener.OnChartGestureListener
import com.github.mikephil.charting.listener.OnChartValueSelectedListener

/**
 * One listener for both MPAndroidChart callbacks: gesture start and end arrive as [onGestureStart]
 * and [onGestureEnd] (nullable, so they can also be called by hand), a long press selects the
 * value under the finger on [chart], and the other gestures do nothing. Subclasses implement
 * onValueSelected.
 */
abstract class ChartGestureListener(private val chart: Chart<*>) :
    OnChartGestureListener, OnChartValueSelectedListener {

    open fun onGestureStart(me: MotionEvent?, lastPerformedGesture: ChartTouchListener.ChartGesture?) {}

    open fun onGestureEnd(me: MotionEvent?, lastPerformedGesture: ChartTouchListener.ChartGesture?) {}

    override fun onChartGestureStart(me: MotionEvent?, lastPerformedGesture: ChartTouchListener.ChartGesture?) =
        onGestureStart(me, lastPerformedGesture)

    override fun onChartGestureEnd(me: MotionEvent?, lastPerformedGesture: ChartTouchListener.ChartGesture?) =
        onGestureEnd(me, lastPerformedGesture)

    override fun onChartLongPressed(me: MotionEvent?) {
        me?.let { chart.highlightValue(chart.getHighlightByTouchPoint(it.x, it.y), true) }
    }

    override fun onChartDoubleTapped(me: MotionEvent?) {}

    override fun onChartSingleTapped(me: MotionEvent?) {}

    override fun onChartFling(me1: MotionEvent?, me2: MotionEvent?, velocityX: Float, velocityY: Float) {}

    override fun onChartScale(me: MotionEvent?, scaleX: Float, scaleY: Float) {}

    override fun onChartTranslate(me: MotionEvent?, dX: Float, dY: Float) {}

    override fun onNothingSelected() {}
}
