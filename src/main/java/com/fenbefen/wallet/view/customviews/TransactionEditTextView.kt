/*
 * A vertical compound field with a title, an edit box and a unit label: it inflates a pro or
 * standard layout into itself, applies XML attributes, and exposes properties that forward to
 * those child views. Subclasses swap the layout through getLayout and find their extra children
 * with lazyFindView. The setters look children up, so they work only after inflation, which
 * initAttributes does first.
 */
package com.fenbefen.wallet.view.customviews

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import com.fenbefen.wallet.android.R
import app.config.AppFlags
import kotlin.math.roundToInt
import app.setup.StyleableAttrs
import app.setup.ViewIds

open class TransactionEditTextView : LinearLayout {

    /**
     * Records the last value given to enable; it starts false, independent of View's own enabled
     * state.
     */
    private var enabled = false
    private val editTextLazy: Lazy<EditText?> = lazyFindView(R.id.etTextTev)
    /**
     * -1 means no fixed title width.
     */
    private var titleWidth = -1f

    constructor(context: Context) : super(context) {
        initAttributes(context, null)
    }

    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet) {
        initAttributes(context, attributeSet)
    }

    private fun initAttributes(context: Context, attributeSet: AttributeSet?) {
        // Passing this as root attaches the layout's children directly under this LinearLayout.
        inflate(context, getLayout(), this)
        orientation = VERTICAL
        // With no attribute set, nothing is hidden and the layout's defaults stay.
        if (attributeSet != null) {
            val typedArray = context.obtainStyledAttributes(
                attributeSet,
                StyleableAttrs.TransactionEditTextView
            )
            // A missing title or unit hides that label, while the other attributes are applied
            // only when present.
            if (typedArray.hasValue(StyleableAttrs.TransactionEditTextView_tev_title)) {
                title = typedArray.getString(StyleableAttrs.TransactionEditTextView_tev_title)
            } else {
                findViewById<TextView>(ViewIds.tvTitle).visibility = View.GONE
            }
            if (typedArray.hasValue(StyleableAttrs.TransactionEditTextView_tev_unit)) {
                unit = typedArray.getString(StyleableAttrs.TransactionEditTextView_tev_unit)
            } else {
                findViewById<TextView>(ViewIds.tvUnit).visibility = View.GONE
            }
            if (typedArray.hasValue(StyleableAttrs.TransactionEditTextView_tev_hint)) {
                hint = typedArray.getString(StyleableAttrs.TransactionEditTextView_tev_hint)
            }
            // Read without hasValue, because getString yields null when the attribute is absent.
            val text = typedArray.getString(StyleableAttrs.TransactionEditTextView_tev_text)
            if (text != null) {
                this.text = text
            }
            if (typedArray.hasValue(StyleableAttrs.TransactionEditTextView_tev_lines)) {
                lines = typedArray.getInt(StyleableAttrs.TransactionEditTextView_tev_lines, 1)
            }
            if (typedArray.hasValue(StyleableAttrs.TransactionEditTextView_tev_enabled)) {
                // Goes through the enable property, which changes only the child EditText and not
                // this view's own enabled state.
                enable = typedArray.getBoolean(
                    StyleableAttrs.TransactionEditTextView_tev_enabled,
                    false
                )
            }
            if (typedArray.hasValue(StyleableAttrs.TransactionEditTextView_tev_titleWidth)) {
                width_title = typedArray.getDimension(
                    StyleableAttrs.TransactionEditTextView_tev_titleWidth,
                    -1f
                )
            }
            typedArray.recycle()
        }

    }

    @LayoutRes
    open fun getLayout(): Int {
        return if (AppFlags.isProUser())
            R.layout.transaction_editext_view_pro else R.layout.transaction_editext_view
    }

    /**
     * Resolved once and cached on first access, including a null if the id is missing then, so it
     * must not be touched before inflation; NONE skips locking, which assumes UI-thread use.
     */
    protected fun <T : View?> lazyFindView(@IdRes id: Int): Lazy<T?> =
        lazy(LazyThreadSafetyMode.NONE) {
            findViewById<T?>(id)
        }

    val etTextTev: EditText? get() = editTextLazy.value


    /**
     * Enables the EditText, relays it out, and remembers the value for the getter.
     */
    var enable: Boolean
        set(value) {
            etTextTev?.isEnabled = value
            etTextTev?.requestLayout()
            enabled = value
        }
        get() = enabled

    var text: String
        set(value) {
            etTextTev?.setText(value)
        }
        get() = etTextTev?.text.toString()

    var hint: String?
        set(value) {
            if (value != null) {
                etTextTev?.setHint(value)
            }
        }
        get() = etTextTev?.hint.toString()

    var title: String?

        set(value) {
            if (value != null) {
                findViewById<TextView>(ViewIds.tvTitle)?.visibility = View.VISIBLE
                findViewById<TextView>(ViewIds.tvTitle)?.text = value
            } else findViewById<TextView>(ViewIds.tvTitle)?.visibility = View.GONE
        }
        get() = findViewById<TextView>(ViewIds.tvTitle)?.text.toString()

    var unit: String?

        set(value) {
            if (value != null) {
                findViewById<TextView>(ViewIds.tvUnit)?.visibility = View.VISIBLE
                findViewById<TextView>(ViewIds.tvUnit)?.text = value
            } else findViewById<TextView>(ViewIds.tvUnit)?.visibility = View.GONE
        }
        get() = findViewById<TextView>(ViewIds.tvUnit)?.text.toString()

    var width_title: Float

        set(value) {
            if (value >= 0f) {
                findViewById<TextView>(ViewIds.tvTitle)?.width = value.roundToInt()
            } else findViewById<TextView>(ViewIds.tvTitle)?.apply { minWidth = 0; maxWidth = Int.MAX_VALUE }
            findViewById<TextView>(ViewIds.tvTitle)?.requestLayout()
            titleWidth = value
        }
        get() = titleWidth

    var lines: Int
        set(value) {
            if (value >= 1)
                etTextTev?.setLines(value)
        }
        get() = etTextTev?.lineCount ?: 1

    override fun setEnabled(enabled: Boolean) {
        // Keeps View's enabled state and the child EditText in step; subclasses override this to
        // toggle their extras.
        super.setEnabled(enabled)
        this.enable = enabled
    }

}
