package swipe

import androidx.recyclerview.widget.ItemTouchHelper

/** A direction a list row can be swiped away in, with its ItemTouchHelper flag. */
enum class SwipeDirection(val flag: Int) {
    LEFT(ItemTouchHelper.LEFT),
    RIGHT(ItemTouchHelper.RIGHT),
    UP(ItemTouchHelper.UP),
    DOWN(ItemTouchHelper.DOWN)
}
