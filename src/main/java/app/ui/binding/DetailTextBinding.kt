package app.ui.binding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.databinding.ViewDataBinding
import com.fenbefen.wallet.android.R

/**
 * Binding of layout detail_text: one key / value row of an order's details. Setting key or value
 * schedules a rebind; executePendingBindings writes both into the row at once.
 */
class DetailTextBinding private constructor(root: View) : ViewDataBinding(null as Any?, root, 0) {
    val tvKey: TextView = root.findViewById(R.id.tvKey)
    val tvValue: TextView = root.findViewById(R.id.tvValue)

    var key: String? = null
        set(value) {
            field = value
            invalidateAll()
        }

    var value: String? = null
        set(value) {
            field = value
            invalidateAll()
        }

    private var pending = true

    override fun executeBindings() {
        pending = false
        tvKey.text = key
        tvValue.text = value
    }

    override fun invalidateAll() {
        pending = true
        requestRebind()
    }

    override fun hasPendingBindings(): Boolean = pending

    /** The row has no binding variables besides key and value, which are set directly. */
    override fun setVariable(variableId: Int, variable: Any?): Boolean = false

    override fun onFieldChange(localFieldId: Int, observable: Any?, fieldId: Int): Boolean = false

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): DetailTextBinding {
            val view = inflater.inflate(R.layout.detail_text, parent, false)
            if (attachToParent) parent?.addView(view)
            return DetailTextBinding(view)
        }
    }
}
