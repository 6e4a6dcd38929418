package app.ui.binding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.fenbefen.wallet.android.R

/** Binding of layout detail_text: one plain key / value row of an order's details. */
class DetailTextBinding private constructor(root: View) : KeyValueRowBinding<TextView>(root) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): DetailTextBinding {
            val view = inflater.inflate(R.layout.detail_text, parent, false)
            if (attachToParent) parent?.addView(view)
            return DetailTextBinding(view)
        }
    }
}
