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
 * A logo and a name in a row: a drop-down row, or the selector that opens a drop-down.
 */
class ImageDropDown @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val logoView: ImageView
    private val nameView: TextView

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        LayoutInflater.from(context).inflate(R.layout.view_image_dropdown, this, true)
        logoView = findViewById(R.id.iv_logo)
        nameView = findViewById(R.id.tv_name)
    }

    /** Shows name and logo (an image URL, or a drawable resource id as text). */
    fun bind(name: String, logo: String?) {
        nameView.text = name
        logoView.showLogo(logo)
    }

    fun setData(name: String, logo: String?) = bind(name, logo)
}
