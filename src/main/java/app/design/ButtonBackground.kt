package app.design

import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import app.setup.AppContextHolder
import com.fenbefen.wallet.android.R

/**
 * The backgrounds of an action button by state: greyed out when it cannot act, red when it warns
 * (a swap with a high price impact), the primary gradient otherwise. Each call gives a new
 * drawable, so buttons do not share one.
 */
object ButtonBackground {
    fun disabled(): Drawable = drawable(R.drawable.btn_grey_gradient)

    fun warning(): Drawable = drawable(R.drawable.btn_red_gradient)

    fun primary(): Drawable = drawable(R.drawable.btn_primary_gradient)

    private fun drawable(id: Int): Drawable = ContextCompat.getDrawable(AppContextHolder.getContext(), id)!!
}
