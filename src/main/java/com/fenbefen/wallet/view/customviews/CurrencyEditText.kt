/*
 * Number input that regroups its text with commas on every edit and reports the numeric value to a
 * ValueListener. Each edit goes through the text watcher. The watcher strips commas, compares the
 * result with previousCleanString and reformats it. It then calls setText, which runs the watcher
 * again, and this second pass ends because the clean string is now unchanged. Formatting always
 * uses US symbols, so the comma stripping matches the grouping it produces.
 */
package com.fenbefen.wallet.view.customviews

import android.content.Context
import android.graphics.Rect
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import com.karumi.dexter.R
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

class CurrencyEditText : AppCompatEditText {
    private val defaultText: String

    val MAX_LENGTH = Int.MAX_VALUE
    val MAX_DECIMAL = Int.MAX_VALUE

    private var pattern: String
    private var action: ValueListener? = null

    /**
     * The last clean string with a trailing point dropped, e.g. "12." gives "12" and "0.5" stays
     * "0.5".
     */
    var value: String
        get() {
            var temp = previousCleanString
            if (temp.contains(".")) {
                val pointIndex = temp.indexOf(".")
                if (pointIndex == temp.length - 1) {
                    temp = temp.substring(0, pointIndex)
                }
            }
            return temp
        }
        set(value) = setText(value)

    /**
     * Clean (comma-free) form of the text last formatted, and the guard that stops the reformat
     * loop.
     */
    var previousCleanString = "0"

    var mAction: ValueListener?
        get() = action
        set(action) {
            this.action = action
        }

    var mPattern: String
        get() = pattern
        set(pattern) {
            this.pattern = pattern
        }

    constructor(context: Context, set: AttributeSet?) : this(context, set, R.attr.editTextStyle)

    constructor(context: Context, set: AttributeSet?, i: Int) : super(context, set, i)

    init {
        defaultText = ""
        pattern = ""
        inputType = InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_CLASS_NUMBER
        // Maximum length filter; MAX_LENGTH also caps the cursor position in placeCursorAtEnd.
        filters = arrayOf<InputFilter>(InputFilter.LengthFilter(MAX_LENGTH))

        addTextWatcher()
    }

    private fun addTextWatcher() {
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, i: Int, i1: Int, i2: Int) {
            }

            override fun onTextChanged(s: CharSequence?, i: Int, i1: Int, i2: Int) {}

            override fun afterTextChanged(editable: Editable?) {
                var value = editable?.toString() ?: return

                if (value.length < defaultText.length) {
                    setText(defaultText)
                    setSelection(defaultText.length)
                } else if (value == defaultText) {
                    previousCleanString = "0"
                    mAction?.onCleared()
                } else {
                    // Only the first branch resets the text; this one removes the default text
                    // before parsing.
                    value = value.replace(defaultText, "")

                    // Grouping commas are removed, e.g. "1,234" becomes "1234".
                    val cleanString = Regex("[,]").replace(value, "")

                    // On the pass started by setText below, "12,345" cleans back to "12345", which
                    // equals previousCleanString, so nothing is set again.
                    if (cleanString != previousCleanString && cleanString.isNotEmpty()) {
                        previousCleanString = cleanString

                        val formattedString = if (cleanString.contains(".")) {
                            formatDecimal(cleanString)
                        } else {
                            formatInteger(cleanString)
                        }

                        setText(formattedString)
                        placeCursorAtEnd()

                        //send result back
                        if (BigDecimal(previousCleanString) > BigDecimal.ZERO) {
                            mAction?.onValueChanged(this@CurrencyEditText.value)
                        } else {
                            mAction?.onCleared()
                        }
                    }
                }
            }
        })
    }

    override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect)
        handleFocusChange(focused)
    }

    interface ValueListener {
        fun onValueChanged(value: String)

        fun onCleared()
    }

    fun setOnValueChange(action: ValueListener) {
        this.action = action
    }

    /**
     * The pattern keeps exactly as many fraction digits as were typed, e.g. "1234.50" gives
     * "1,234.50" and "0.05" gives "0.05". A pattern ending in "." keeps the point visible, so
     * "12." stays "12." while the user types.
     */
    private fun formatDecimal(cleanString: String): String {
        // A lone decimal point is shown as "0."
        if (cleanString == ".") return "0."

        val parsed = BigDecimal(cleanString)
        pattern = if (parsed < BigDecimal.ONE)
            "0." + buildDecimalPattern(cleanString)
        else
            "#,###,###,###." + buildDecimalPattern(cleanString)

        val formatter = DecimalFormat(pattern, DecimalFormatSymbols(Locale.US))
        formatter.roundingMode = RoundingMode.FLOOR

        return formatter.format(parsed)
    }

    /**
     * Groups the digits and drops leading zeros, e.g. "0012345" gives "12,345".
     */
    private fun formatInteger(cleanString: String): String {
        val parsed = BigDecimal(cleanString)
        pattern = "#,###,###,###"
        val formatter = DecimalFormat(pattern, DecimalFormatSymbols(Locale.US))
        return formatter.format(parsed)
    }

    /**
     * Counts the characters after the first point, e.g. "3.141" gives "000".
     */
    private fun buildDecimalPattern(cleanString: String): String {
        val decimalLength = cleanString.length - cleanString.indexOf(".") - 1
        val builder = StringBuilder()
        var i = 0
        while (i < decimalLength && i < MAX_DECIMAL) {
            builder.append("0")
            i++
        }
        return builder.toString()
    }

    /**
     * On focus an empty field gets the default text; on blur a field holding only the default text
     * is emptied.
     */
    private fun handleFocusChange(focused: Boolean) {
        if (focused) {
            if (text.toString().isEmpty()) {
                setText(defaultText)
            }
        } else {
            if (text.toString() == defaultText) {
                setText("")
            }
        }
    }

    private fun placeCursorAtEnd() {
        text?.let {
            if (it.length <= MAX_LENGTH) {
                setSelection(it.length)
            } else {
                setSelection(MAX_LENGTH)
            }
        }
    }
}
