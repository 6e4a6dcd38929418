package app.extensions

import android.view.View

// Visibility helpers. hide and gone both remove the view from the layout (GONE), so a hidden
// view leaves no empty space; show and visible make it VISIBLE again.

fun View.show() {
    visibility = View.VISIBLE
}

fun View.hide() {
    visibility = View.GONE
}

fun View.visible() = show()

fun View.gone() = hide()

@JvmName("showView")
fun show(view: View) = view.show()

@JvmName("hideView")
fun hide(view: View) = view.hide()
