package app.ui.binding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.view.customviews.GradientTextView

/** Binding of layout gradient_detail: one key / value row of an order's details, the value in gradient text. */
class GradientDetailBinding private constructor(root: View) : KeyValueRowBinding<GradientTextView>(root) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): GradientDetailBinding {
            val view = inflater.inflate(R.layout.gradient_detail, parent, false)
            if (attachToParent) parent?.addView(view)
            return GradientDetailBinding(view)
        }
    }
}
