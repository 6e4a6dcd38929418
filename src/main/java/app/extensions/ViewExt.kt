package app.extensions

import android.transition.TransitionManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.isVisible

/** Shows a gone view or hides a visible one, animating the parent's layout change. */
fun View.toggleExpand() {
    (parent as? ViewGroup)?.let { TransitionManager.beginDelayedTransition(it) }
    isVisible = !isVisible
}

/** Tints every compound drawable of [textView]; each drawable is mutated first. */
fun tintCompoundDrawables(textView: TextView, @ColorRes colorRes: Int) {
    val color = ContextCompat.getColor(textView.context, colorRes)
    textView.compoundDrawablesRelative.filterNotNull().forEach { DrawableCompat.setTint(it.mutate(), color) }
}
