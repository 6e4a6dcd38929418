package com.fenbefen.wallet.view.dropdown

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.fenbefen.wallet.android.R

/**
 * A drop-down row of a swap screen: icon, title and a second line (a balance or a full name).
 */
open class SwapDropDownCell @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    protected val iconView: ImageView
    protected val titleView: TextView
    protected val contentView: TextView

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        LayoutInflater.from(context).inflate(R.layout.view_swap_dropdown_cell, this, true)
        iconView = findViewById(R.id.ivLogo)
        titleView = findViewById(R.id.tvTitle)
        contentView = findViewById(R.id.tvContent)
    }

    /**
     * Shows title, content and icon. headers, when given, supplies the HTTP headers the icon URL
     * must be fetched with.
     */
    fun bind(title: String, content: String, icon: String?, headers: (() -> Map<String, String>)? = null) {
        titleView.text = title
        contentView.text = content
        iconView.showLogo(icon, headers?.invoke() ?: emptyMap())
    }
}
