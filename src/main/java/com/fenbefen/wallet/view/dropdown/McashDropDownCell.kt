package com.fenbefen.wallet.view.dropdown

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.annotation.DrawableRes

/**
 * A row of the MCASH/TRX account menu: the swap row's icon, title and second line, with the icon
 * from a drawable and the second line only for the amount entries.
 */
class McashDropDownCell @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : SwapDropDownCell(context, attrs, defStyleAttr) {

    /** An empty subtitle hides the second line. */
    fun bind(title: String, subtitle: String, @DrawableRes icon: Int) {
        titleView.text = title
        contentView.text = subtitle
        contentView.visibility = if (subtitle.isEmpty()) View.GONE else View.VISIBLE
        iconView.setImageResource(icon)
    }
}
