/*
 * Image view that, when tapped, shows a tooltip with the current address. The tooltip is dismissed
 * when the view stops being visible or is detached from its window. The address is read at tap
 * time, so changing it affects only the next tooltip.
 */
package com.fenbefen.wallet.view.customviews

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import app.settings.TooltipFactory
import com.fenbefen.wallet.android.R
import app.fio.FioApi
import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip

class FIOCheckImageView : AppCompatImageView {
    private var tooltip: SimpleTooltip? = null
    var address: String? = null

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, i: Int) : super(context, attrs, i) {
        FioApi.loadKeys(false)

        setOnClickListener {
            showTooltip(this)
        }
    }

    /**
     * Each tap builds a new tooltip and replaces the stored reference, so only the latest one is
     * dismissed later.
     */
    private fun showTooltip(view: View) {
        tooltip = TooltipFactory.createTooltipBuilder(context)
            .anchorView(view)
            .text(address)
            .contentView(R.layout.tooltip_fio_address, R.id.tv_tooltips)
            .build()
        tooltip?.show()
    }

    private fun dismissTooltip() {
        tooltip?.dismiss()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Dismissal is posted rather than run inline, so it happens after the detach has finished.
        post {
            dismissTooltip()
        }
    }

    override fun setVisibility(visibility: Int) {
        // Both INVISIBLE and GONE dismiss the tooltip before the visibility changes.
        if (visibility != View.VISIBLE) {
            tooltip?.dismiss()
        }
        super.setVisibility(visibility)
    }
}
