package com.fenbefen.wallet.view.dropdown

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import com.fenbefen.wallet.android.R

/**
 * A row of the MCASH/TRX account menu: icon, title and, for the amount entries, a second line.
 */
class McashDropDownCell @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val iconView: ImageView
    private val titleView: TextView
    private val subtitleView: TextView

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        LayoutInflater.from(context).inflate(R.layout.view_swap_dropdown_cell, this, true)
        iconView = findViewById(R.id.ivLogo)
        titleView = findViewById(R.id.tvTitle)
        subtitleView = findViewById(R.id.tvContent)
    }

    /** An empty subtitle hides the second line. */
    fun bind(title: String, subtitle: String, @DrawableRes icon: Int) {
        titleView.text = title
        subtitleView.text = subtitle
        subtitleView.visibility = if (subtitle.isEmpty()) View.GONE else View.VISIBLE
        iconView.setImageResource(icon)
    }
}
