/*
 * Draws a half-circle gauge: a colour-gradient arc, a percent label that moves along its outer
 * edge, and a needle with an icon at its hub. setPercent stores the value and rebuilds the paints
 * and the rotation matrix. onMeasure records width and height. onSizeChanged builds the gradient
 * around the same centre that onDraw uses. onDraw maps 0 to 100 percent onto 0 to 180 degrees, so
 * 0 points left, 50 up and 100 right.
 */
package com.fenbefen.wallet.view.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.fenbefen.wallet.android.R;

public class GaugeChart extends View {

    Paint arcPaint;
    RectF arcRect;
    Paint textPaint;
    Path needlePath;

    int height, width;

    private int percent = 0;
    private Paint needlePaint;

    /**
     * Looks up the theme attribute and returns the resource ID it points to, so the colour follows
     * the active theme.
     */
    int resolveAttrResourceId(int attr) {
        TypedValue arcPaintValue = new TypedValue();
        getContext().getTheme().resolveAttribute(attr, arcPaintValue, true);
        return arcPaintValue.resourceId;
    }

    /**
     * Field initializers run after the View constructor returns, so getContext() is already set;
     * the colour is read once per instance.
     */
    int textColor = getContext().getColor(resolveAttrResourceId(R.attr.primary_text_color));

    float getDimen(int dimenId) {
        return getResources().getDimension(dimenId);
    }

    /**
     * Calling setPercent here creates the paints, path, rect and matrix that onDraw dereferences,
     * and shows 50% by default.
     */
    public GaugeChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPercent(50);
    }

    // Rotates the point (xp, yp) around (xc, yc) by currentDegrees.
    Pair<Float, Float> pointOnArc(float xc, float yc, float xp, float yp, float currentDegrees)
    {
        // Finds the point's radius and angle about the centre, adds the rotation, then converts
        // back to x and y.
        float diff = xp - xc;
        float q_sum = (diff * diff);
        float diff1 = yp - yc;
        float q_sum1 = (diff1 * diff1);
        float r1 = (float) Math.sqrt(q_sum + q_sum1);
        // Example: centre (100, 100) and point (50, 100) give atan2(0, -50) = 180°, and adding 90°
        // gives 270°.
        float startingDegree = (float) (Math.atan2(diff1, diff) * 180 / Math.PI) + currentDegrees;
        float degrees = (float) ((startingDegree % 360) * Math.PI / 180);
        // Going on, cos 270° = 0 and sin 270° = -1, which gives (100.5, 50.5), the top of a
        // radius-50 circle; 0.5 is added to each coordinate.
        float x = (float) (xc + r1 * Math.cos(degrees) + 0.5);
        float y = (float) (yc + r1 * Math.sin(degrees) + 0.5);
        return new Pair<>(x,y);
    }
    /**
     * Values outside 0 to 100 are not clamped and rotate past the ends of the arc. The new matrix
     * clears any rotation left over.
     */
    public void setPercent(int percent) {
        this.percent = percent;
        rotationMatrix = new Matrix();
        postInvalidate();
        initPaints();
        invalidate();
    }

    /**
     * SweepGradient starts at 3 o'clock and runs clockwise, so the upper half drawn from 180°
     * takes the colours at positions 0.5 to 1.0: red at the left, yellow at the top and green at
     * the right.
     */
    int[] gradientColors = new int[]{Color.GREEN, Color.RED, Color.YELLOW, Color.GREEN};
    float[] gradientPositions = new float[]{0.0f, 0.5f, 0.75f, 1.0f};

    private SweepGradient sweepGradient;
    private Matrix rotationMatrix;

    public void initPaints() {
        //Instantiate the paint objects
        arcPaint = new Paint();
        needlePath = new Path();
        arcRect = new RectF();


        //Enable anti aliasing for smooth edges
        arcPaint.setAntiAlias(true);

        //Flag to apply dithering to smoothen gradient color changes
        arcPaint.setDither(true);

        arcPaint.setStyle(Paint.Style.FILL);

        //Paint for the needle
        needlePaint = new Paint();
        needlePaint.setColor(textColor);
        needlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        needlePaint.setAntiAlias(true);
        needlePaint.setStrokeWidth(2f);

        textPaint = new Paint();
        textPaint.setTextSize(getDimen(R.dimen._10sdp));
        textPaint.setColor(Color.BLACK);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The pivot sits 20 px above the bottom edge, and the arc radius is one fifth of the view
        // width.
        float needleSize = getDimen(R.dimen._12sdp);
        int centerX = width / 2;
        int centerY = height - 20;
        float needleRadius = width / 5f;
        int arcRadius = (int) getDimen(R.dimen._7sdp);
        arcRect.set(centerX - needleRadius, centerY - needleRadius, centerX + needleRadius, centerY + needleRadius);
        textPaint.setColor(textColor);
        //Color it
        arcPaint.setShader(sweepGradient);

        arcPaint.setStrokeWidth(30f);
        //Arc style
        arcPaint.setAntiAlias(true);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setStyle(Paint.Style.STROKE);
        //Finally draw the arc
        canvas.drawArc(arcRect, 180, 180, false, arcPaint);

        arcPaint.setColor(Color.GRAY);
        arcPaint.setStrokeWidth(5f);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        canvas.save();
        // Starts 30 px outside the left end of the arc and rotates by percent × 9/5 degrees; 50%
        // gives 90°, straight above the pivot.
        Pair<Float, Float> p = pointOnArc(centerX, centerY, centerX - (int)needleRadius - 30, centerY, percent * 9 / 5f);

        // Moves the label 30 px left of the computed point so the text sits near it rather than
        // starting at it.
        canvas.drawText(percent +"%", p.first - 30f, p.second, textPaint);
        canvas.restore();
        canvas.save();
        needlePath.reset();
        // Builds a thin diamond with its long tip at 2 × needleSize left of the pivot and its
        // short tail at needleSize to the right, so at zero rotation it points to 0%.
        needlePath.moveTo(centerX + needleSize, centerY);

        needlePath.lineTo(centerX, centerY - needleSize / 4);
        needlePath.lineTo(centerX - needleSize * 2, centerY);
        needlePath.lineTo(centerX, centerY + needleSize / 4);
        needlePath.lineTo(centerX + needleSize, centerY);
        needlePath.close();
        // percent / 10 × 18 equals percent × 1.8 degrees, the same angle as the label; for example
        // 50 gives 90°, pointing up.
        rotationMatrix.postRotate(percent / (float)(2.5 * 4) * 18, centerX, centerY);
        canvas.concat(rotationMatrix);
        canvas.drawPath(needlePath, needlePaint);
        // Undoes 90° of the needle rotation for the icon, so at 50% the icon has no net rotation.
        canvas.rotate(-90, centerX, centerY);
        Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_btc);
        if (drawable != null) {
            // The icon is a square of side 2 × arcRadius centred on the pivot.
            drawable.setBounds(centerX - arcRadius, centerY - arcRadius, centerX + arcRadius, centerY + arcRadius);
            drawable.draw(canvas);
        }
        canvas.restore();
        // Applies the opposite rotation so the matrix returns to its starting state and the next
        // draw does not add the angle again.
        rotationMatrix.postRotate(-percent  / (float)(2.5 * 4) * 18, centerX, centerY);
        canvas.concat(rotationMatrix);


    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width takes at least the spec size whatever the measure mode. Height is capped at width
        // plus vertical padding; for example specs 300 × 500 with no padding give 300 × 300.
        width = Math.max(getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth(),
                MeasureSpec.getSize(widthMeasureSpec));
        height = Math.min(MeasureSpec.getSize(heightMeasureSpec), width + getPaddingBottom() + getPaddingTop());
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Uses the width and height fields stored in onMeasure, and the same centre formula as
        // onDraw, so the gradient's sweep centre matches the arc centre.
        int centerX = width / 2; // Center X for circle
        int centerY = height - 20;
        sweepGradient = new SweepGradient(centerX, centerY, gradientColors, gradientPositions);
    }
}
