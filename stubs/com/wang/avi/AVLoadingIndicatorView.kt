// Stand-in for com.wang.avi:library (AVLoadingIndicatorView), which is not available here: a plain
// view that is shown and hidden like the real indicator, with no animation drawn.
package com.wang.avi

import android.content.Context
import android.util.AttributeSet
import android.view.View

open class AVLoadingIndicatorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    fun show() {
        visibility = VISIBLE
    }

    fun hide() {
        visibility = GONE
    }

    fun smoothToShow() = show()

    fun smoothToHide() = hide()
}
