package app.settings

import android.view.Gravity
import android.view.View

/**
 * Sets a click listener that shows a themed tooltip with the specified [message].
 *
 * @param message The message to display in the tooltip.
 * @param gravity The gravity/position of the tooltip (default is BOTTOM).
 */
fun View.setSnackbarOnClick(message: String, gravity: Int = Gravity.BOTTOM) {
    // This replaces any click listener already set on the view.
    setOnClickListener { view ->
        showSnackbar(gravity, message, view)
    }
}

private fun showSnackbar(gravity: Int, message: String, view: View) {
    // A fresh builder is made on each click, so theme colours are read at click time.
    TooltipFactory.createTooltipBuilder(view.context)
        .anchorView(view)
        .gravity(gravity)
        .text(message)
        .build()
        .show()
}
