/*
 * A frame that inflates one GradientTextView label and sets its text through setLabel.
 */
package com.fenbefen.wallet.view.dropdown

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.view.customviews.GradientTextView

/**
 * A plain text row of a drop-down; its label view is tvDropdownItem.
 */
class SimpleDropDown @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val labelView: GradientTextView

    init {
        // Passing true attaches the inflated views to this frame, so the findViewById call below
        // can find the label.
        LayoutInflater.from(context).inflate(R.layout.view_simple_dropdown, this, true)
        labelView = findViewById(R.id.tvDropdownItem)
    }

    /**
     * A null label shows empty text.
     */
    fun setLabel(label: CharSequence?) {
        labelView.text = label
    }
}
