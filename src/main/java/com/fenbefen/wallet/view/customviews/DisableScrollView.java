/*
 * Wraps a NestedScrollView whose scrolling can be switched off at runtime. While the flag is
 * false, touches are neither intercepted nor handled, so they fall through to the children and the
 * parent.
 */
package com.fenbefen.wallet.view.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.core.widget.NestedScrollView;

public class DisableScrollView extends NestedScrollView {

    /**
     * Starts as true, so the view scrolls like a plain NestedScrollView until setScrolling(false)
     * is called.
     */
    private boolean scrollable = true;

    public DisableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returning false does not take the gesture away from the children, so they still get taps
     * while scrolling is off.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (isScrollable()) {
            return super.onInterceptTouchEvent(e);
        } else {
            return false;
        }
    }

    /**
     * Returning false leaves the event unconsumed, so it goes on to the parent view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (isScrollable()) {
            return super.onTouchEvent(ev);
        } else {
            return false;
        }
    }

    public void setScrolling(boolean scrolling) {
        this.scrollable = scrolling;
    }

    private boolean isScrollable() {
        return scrollable;
    }
}
