package gradient

import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable

/** Builds the rounded left-to-right gradient the trade screen paints its side card and button with. */
object GradientBuilder {
    fun create(colors: IntArray): Drawable =
        GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors).apply { cornerRadius = 8f }
}
