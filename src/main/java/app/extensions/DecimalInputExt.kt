package app.extensions

import android.text.InputFilter
import android.text.Spanned
import android.widget.EditText
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import java.math.BigDecimal

/**
 * Limits input to digits with at most one point and [decimals] digits after it (none when 0),
 * replacing any decimal filter set before and keeping other filters. [onChanged] runs after each
 * change when given.
 */
fun EditText.setDecimalFilter(decimals: Int = 8, onChanged: (() -> Unit)? = null) {
    filters = filters.filterNot { it is DecimalInputFilter }.toTypedArray() + DecimalInputFilter(decimals)
    onChanged?.let { action -> doAfterTextChanged { action() } }
}

/** Empty or unparsable text gives zero. */
fun TextView.getDecimalValue(): BigDecimal = text.toString().toBigDecimalOrZero()

/** Empty or unparsable text gives null. */
fun TextView.getDecimalValueOrNull(): BigDecimal? = text.toString().toBigDecimalOrNull()

private class DecimalInputFilter(decimals: Int) : InputFilter {
    private val pattern = Regex(if (decimals > 0) "\\d*(\\.\\d{0,$decimals})?" else "\\d*")

    /** Returns null to accept the edit, or the replaced text to keep the field unchanged. */
    override fun filter(
        source: CharSequence,
        start: Int,
        end: Int,
        dest: Spanned,
        dstart: Int,
        dend: Int
    ): CharSequence? {
        val result = dest.replaceRange(dstart, dend, source.subSequence(start, end))
        return if (pattern.matches(result)) null else dest.subSequence(dstart, dend)
    }
}
