package com.fenbefen.wallet.view.customviews

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.SwitchCompat

/**
 * A two-position switch (0 off, 1 on) that reports its position to an [OnToggleListener]: once
 * when the listener is set, then on every change. BadgesActivity uses it to show all badges (0)
 * or only the achieved ones (1).
 */
class SlidingToggleSwitchView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : SwitchCompat(context, attrs) {

    interface OnToggleListener {
        fun onToggled(position: Int)
    }

    fun setOnToggleListener(listener: OnToggleListener) {
        listener.onToggled(if (isChecked) 1 else 0)
        setOnCheckedChangeListener { _, checked -> listener.onToggled(if (checked) 1 else 0) }
    }
}
