package app.ui.binding

import android.view.View
import android.widget.TextView
import androidx.databinding.ViewDataBinding
import com.fenbefen.wallet.android.R

/**
 * A key / value row of an order's details, bound by hand. Setting key or value schedules a
 * rebind; executePendingBindings writes both into the row at once. V is the value view's type.
 */
abstract class KeyValueRowBinding<V : TextView>(root: View) : ViewDataBinding(null as Any?, root, 0) {
    val tvKey: TextView = root.findViewById(R.id.tvKey)
    val tvValue: V = root.findViewById(R.id.tvValue)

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
}
