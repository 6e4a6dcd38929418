/*
 * Image view that keeps the width it measures and sets its height to that width, so the result is
 * always a square whose size is driven by width.
 */
package com.fenbefen.wallet.view.customviews;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class SquareImageView extends AppCompatImageView {
    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int w = getMeasuredWidth();
        // The height comes from the measured width as well, so any height constraint is ignored.
        int h = getMeasuredWidth();
        setMeasuredDimension(w,h);
    }
}
