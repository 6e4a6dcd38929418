package app.settings

import android.view.View

/**
 * Animates the arrow of a section that can be expanded and collapsed: the arrow turns to point up
 * while the section is open and back down when it closes. A null view is ignored.
 */
object ViewVisibilityAnimator {
    private const val DURATION_MS = 200L

    fun expand(view: View?) {
        view ?: return
        view.visibility = View.VISIBLE
        view.animate().rotation(180f).setDuration(DURATION_MS).start()
    }

    fun collapse(view: View?) {
        view ?: return
        view.animate().rotation(0f).setDuration(DURATION_MS).start()
    }
}
