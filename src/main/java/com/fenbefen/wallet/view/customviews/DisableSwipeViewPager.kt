/*
 * A ViewPager whose paging can be turned off. While swipeDisabled is true, both touch hooks return
 * false, so the pager neither intercepts its children's gestures nor pages on drag.
 */
package com.fenbefen.wallet.view.customviews

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class DisableSwipeViewPager : ViewPager {

    /**
     * Both touch hooks read this with !!, so it must be true or false when a touch arrives.
     */
    private var swipeDisabled: Boolean? = false

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}

    fun setSwipeDisabled(value: Boolean?) {
        swipeDisabled = value
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (swipeDisabled!!) {
            return false
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (swipeDisabled!!) {
            return false
        }
        return super.onTouchEvent(ev)
    }

}
