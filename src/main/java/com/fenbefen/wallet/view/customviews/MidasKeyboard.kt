/*
 * Inflates a numeric PIN pad into this layout, using a separate layout for the pro theme, and
 * turns button clicks into key strings for a single InsertListener. Digits send their own label,
 * delete sends an empty string, and the biometric button sends "BIOMETRIC". Clicks are dropped
 * until setOnInsertListener is called, and the biometric button reacts only after
 * setBiometricVisible has run.
 */
package com.fenbefen.wallet.view.customviews

import android.content.Context
import android.text.SpannableString
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.cardview.widget.CardView
import app.extensions.isViewProTheme
import app.resources.ContextDrawableLoader
import app.setup.ViewIds
import com.fenbefen.wallet.android.R

class MidasKeyboard(context: Context?, attributeSet: AttributeSet?): LinearLayout(context, attributeSet), View.OnClickListener {
    private var biometricButton: View? = null
    private var insertListener: InsertListener? = null

    init {
        this.setupPinPad(attributeSet)
    }

    private fun setupPinPad(attributeSet: AttributeSet?) {
        val resource = if (isViewProTheme(this)) { R.layout.pin_pad_pro } else { R.layout.pin_pad }
        val view = inflate(context, resource, this)

        setWillNotDraw(false)

        // List order matters: each button's label is set from its index, and onClick sends the
        // label, so the button at index 3 reports "3".
        val numberButtons = ArrayList<Button>().apply {
            add(view.findViewById(R.id.num0))
            add(view.findViewById(R.id.num1))
            add(view.findViewById(R.id.num2))
            add(view.findViewById(R.id.num3))
            add(view.findViewById(R.id.num4))
            add(view.findViewById(R.id.num5))
            add(view.findViewById(R.id.num6))
            add(view.findViewById(R.id.num7))
            add(view.findViewById(R.id.num8))
            add(view.findViewById(R.id.num9))
        }

        numberButtons.forEachIndexed { index, it ->
            it.setOnClickListener(this)

            if (index <= 9) {
                if (isViewProTheme(this)) {
                    it.background = ContextDrawableLoader.getDrawable(context, R.drawable.ic_pin_dot_empty_pro)
                }
                it.text = SpannableString(index.toString())
            }
        }

        view.findViewById<View>(R.id.delete).setOnClickListener(this)
        this.biometricButton = view.findViewById(R.id.numBiometric)

        invalidate()
    }

    fun setBiometricVisible(biometricVisible: Boolean = true) {

        this.biometricButton?.setOnClickListener(this)
        // INVISIBLE rather than GONE keeps the button's slot, so the digit grid does not shift
        // when biometrics are hidden.
        this.biometricButton?.visibility = if (biometricVisible) View.VISIBLE else View.INVISIBLE

        // The card may be missing from a layout, in which case the safe call skips it.
        val biometricIndicator = this.findViewById<CardView>(ViewIds.biometricCard)

        biometricIndicator?.visibility = if (biometricVisible) View.VISIBLE else View.INVISIBLE
    }

    override fun onClick(v: View) {
        val insertListener = this.insertListener

        insertListener?.let {
            if (v.id == R.id.delete) {
                it.onInsert("")
            } else if (v.id == R.id.numBiometric) {
                it.onInsert("BIOMETRIC")
            } else {
                // Every other view given this listener in setupPinPad is a digit Button, so the
                // cast holds for them.
                it.onInsert((v as Button).text.toString())
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        invalidate()
    }

    fun setOnInsertListener(insertListener: InsertListener?) {
        this.insertListener = insertListener
    }


    interface InsertListener {
        fun onInsert(key: String)
    }

    companion object
}
