// Stands in for MPAndroidChart (com.github.mikephil.charting), which is not on Maven Central: draws each line data set as a polyline over the content area and a vertical line at
// each highlighted value.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.utils.ViewPortHandler;
import java.util.List;

public class LineChartRenderer extends DataRenderer {
    protected LineDataProvider mChart;
    protected final Paint mRenderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mHighlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChartRenderer(LineDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
        mChart = chart;
        mRenderPaint.setStyle(Paint.Style.STROKE);
        mHighlightPaint.setStyle(Paint.Style.STROKE);
        mHighlightPaint.setColor(0xFFBBBBBB);
    }

    /** xMin, xMax, yMin, yMax over all data sets; null when there is nothing to draw. */
    private float[] bounds() {
        LineData data = mChart.getLineData();
        if (data == null || data.getEntryCount() == 0) return null;
        float[] b = {Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE};
        for (LineDataSet set : data.getDataSets()) {
            for (Entry e : set.getEntries()) {
                b[0] = Math.min(b[0], e.getX());
                b[1] = Math.max(b[1], e.getX());
                b[2] = Math.min(b[2], e.getY());
                b[3] = Math.max(b[3], e.getY());
            }
        }
        return b;
    }

    private static float scale(float v, float min, float max, float size) {
        return max > min ? (v - min) / (max - min) * size : size / 2f;
    }

    /** The pixel x of a value x, or -1 with no data. */
    public float getPixelX(float x) {
        float[] b = bounds();
        return b == null ? -1f : scale(x, b[0], b[1], mViewPortHandler.getChartWidth());
    }

    /** The pixel y of a value y (larger values higher up), or -1 with no data. */
    public float getPixelY(float y) {
        float[] b = bounds();
        return b == null ? -1f : mViewPortHandler.getChartHeight() - scale(y, b[2], b[3], mViewPortHandler.getChartHeight());
    }

    /** The value x under a pixel x, or NaN with no data. */
    public float getValueX(float pixelX) {
        float[] b = bounds();
        float width = mViewPortHandler.getChartWidth();
        if (b == null) return Float.NaN;
        return width > 0f ? b[0] + pixelX / width * (b[1] - b[0]) : b[0];
    }

    @Override
    public void drawData(Canvas c) {
        LineData data = mChart.getLineData();
        if (data == null) return;
        for (LineDataSet set : data.getDataSets()) {
            List<Entry> entries = set.getEntries();
            mRenderPaint.setColor(set.getColor());
            mRenderPaint.setStrokeWidth(set.getLineWidth());
            int shown = Math.round(entries.size() * mAnimator.getPhaseX());
            for (int i = 1; i < shown; i++) {
                Entry a = entries.get(i - 1);
                Entry b = entries.get(i);
                c.drawLine(getPixelX(a.getX()), getPixelY(a.getY() * mAnimator.getPhaseY()),
                        getPixelX(b.getX()), getPixelY(b.getY() * mAnimator.getPhaseY()), mRenderPaint);
            }
        }
    }

    @Override
    public void drawHighlighted(Canvas c, Highlight[] indices) {
        if (indices == null) return;
        for (Highlight high : indices) {
            high.setDraw(getPixelX(high.getX()), getPixelY(high.getY()));
            c.drawLine(high.getDrawX(), 0f, high.getDrawX(), mViewPortHandler.getChartHeight(), mHighlightPaint);
        }
    }
}
