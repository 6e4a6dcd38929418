package recycler

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Taps and long presses on a row of a RecyclerView, by the row's adapter position. */
interface RecyclerItemListener {
    fun onItemClick(view: View, position: Int)
    fun onItemLongClick(view: View, position: Int)
}

/** Turns touches on [recyclerView]'s rows into [listener] calls: a tap is a click, a long press a long click. */
class RecyclerItemTouchListener(
    context: Context,
    private val recyclerView: RecyclerView,
    private val listener: RecyclerItemListener
) : RecyclerView.SimpleOnItemTouchListener() {

    private val detector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean = true

        override fun onLongPress(e: MotionEvent) {
            val child = recyclerView.findChildViewUnder(e.x, e.y) ?: return
            listener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child))
        }
    })

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        val child = rv.findChildViewUnder(e.x, e.y)
        if (child != null && detector.onTouchEvent(e)) {
            listener.onItemClick(child, rv.getChildAdapterPosition(child))
        }
        return false
    }
}
