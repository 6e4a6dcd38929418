package com.fenbefen.wallet.view.customviews

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import app.settings.TooltipFactory
import com.fenbefen.wallet.android.R
import app.fio.FioApi
import me.g_2

/**
 * Icon that shows the current address in a tooltip on tap. The tooltip is dismissed when the icon
 * is hidden or detached.
 */
class FIOCheckImageView : AppCompatImageView {
    private var tooltip: g_2? = null
    var address: String? = null

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, i: Int) : super(context, attrs, i) {
        FioApi.loadKeys(false)

        setOnClickListener {
            showTooltip(this)
        }
    }

    private fun showTooltip(view: View) {
        tooltip = TooltipFactory.createTooltipBuilder(context)
            .B(view)
            .Q(address)
            .J(R.layout.tooltip_fio_address, R.id.tv_tooltips)
            .H()
        tooltip?.Q()
    }

    private fun dismissTooltip() {
        tooltip?.M()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Posted so dismissal runs after detachment has finished.
        post {
            dismissTooltip()
        }
    }

    override fun setVisibility(visibility: Int) {
        // Both INVISIBLE and GONE dismiss the tooltip before the visibility changes.
        if (visibility != View.VISIBLE) {
            tooltip?.M()
        }
        super.setVisibility(visibility)
    }
}
