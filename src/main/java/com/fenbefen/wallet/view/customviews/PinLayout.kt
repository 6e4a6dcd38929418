/*
 * Collects a six-digit PIN from an on-screen keyboard and shows progress as a row of filled or
 * empty dots. Key presses arrive through onInsert and edit a string buffer, and each edit redraws
 * the dots. On the sixth digit the PIN is compared with the stored one and reported to the
 * listener, and then the buffer and dots are reset. bindKeyboard must be called before any input
 * can arrive.
 */
package com.fenbefen.wallet.view.customviews

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.view.children
import app.extensions.isViewProTheme
import app.settings.PinStorage
import app.settings.ToastHelper
import com.fenbefen.wallet.android.R
import app.resources.ContextDrawableLoader

class PinLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyle: Int = 0,
    defStyleRes: Int = 0
) : LinearLayout(context, attrs, defStyle, defStyleRes), MidasKeyboard.InsertListener {

    /**
     * The init block at the end of the class runs after this value and both drawables are set, so
     * initViews sees a length of 6. If init were moved above this line, the length would still be
     * zero when initViews runs.
     */
    private val pinLength: Int = 6
    private lateinit var pinDigitViews: List<View>
    private var listener: PinEntryListener? = null
    private var keyboard: MidasKeyboard? = null
    private var pinStringBuilder: StringBuilder = StringBuilder()
    private var isPinUpdating = false
    private val filledDot: Drawable? = ContextDrawableLoader.getDrawable(
        context,
        if (isViewProTheme(this)) R.drawable.ic_pin_dot_filled_pro else R.drawable.ic_pin_dot_filled
    )
    private val emptyDot: Drawable? = ContextDrawableLoader.getDrawable(
        context,
        if (isViewProTheme(this)) R.drawable.ic_pin_dot_empty_pro else R.drawable.ic_pin_dot_empty
    )

    fun bindKeyboard(keyboard: MidasKeyboard?, listener: PinEntryListener?) {
        this.keyboard = keyboard
        // The keyboard must be non-null. The listener may be null, in which case results are
        // dropped.
        keyboard!!.setOnInsertListener(this)
        this.listener = listener
    }

    fun setIsPinUpdating(isPinUpdating: Boolean) {
        this.isPinUpdating = isPinUpdating
    }

    private fun deleteLastDigit() {
        if (pinStringBuilder.isNotEmpty()) {
            pinStringBuilder.deleteCharAt(pinStringBuilder.length - 1)
        }
        onDigitsChanged()
    }

    private fun appendDigit(digit: Int) {
        if (pinStringBuilder.length < pinLength) {
            pinStringBuilder.append(digit)
        }
        onDigitsChanged()
    }

    private fun onDigitsChanged() {
        val digitCount = pinStringBuilder.length
        updateDigitViews(digitCount)

        if (digitCount == pinLength) {
            val pin = pinStringBuilder.toString()
            val isValid = pin == PinStorage.getPin()

            listener?.onPinEntered(pin, isValid)

            // The listener is told the result either way; only the error toast is skipped while
            // isPinUpdating is true.
            if (!isValid && !isPinUpdating) {
                ToastHelper.showMessage(resources.getString(R.string.msg_invalid_pin))
            }

            updateDigitViews(0)
            pinStringBuilder = StringBuilder()
        }
    }

    private fun initViews(context: Context) {
        orientation = HORIZONTAL
        val viewId = if (isViewProTheme(this)) R.layout.pin_digit_pro else R.layout.pin_digit
        (0 until pinLength).forEach {
            inflate(context, viewId, this)
        }
        // This holds the children present at this point, which are the six inflated digit views.
        pinDigitViews =
            this.children.toList()
    }

    private fun updateDigitViews(count: Int) {
        for ((i, digit) in pinDigitViews.withIndex()) {
            // For a count of 3, dots 0 to 2 are filled and dots 3 to 5 are empty.
            val drawable = if (i < count) filledDot else emptyDot
            // In the pro layout each dot sits inside a container view
            val digitView = if (isViewProTheme(this)) (digit as? ViewGroup)?.getChildAt(0) else digit
            digitView?.background = drawable
        }
    }

    override fun onInsert(key: String) {
        when {
            key.isEmpty() -> deleteLastDigit()
            // The biometric key goes straight to the listener as an invalid PIN and leaves the
            // buffer unchanged. Any other key that does not start with a digit is ignored.
            key == "BIOMETRIC" -> listener?.onPinEntered(key, false)
            key[0].isDigit() -> appendDigit(key.substring(0, 1).toInt())
        }
    }

    interface PinEntryListener {
        fun onPinEntered(pin: String, isValid: Boolean)
    }

    init {
        initViews(context)
    }
}
