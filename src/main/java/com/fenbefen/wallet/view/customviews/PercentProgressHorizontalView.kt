/*
 * Inflates one of two progress-bar layouts, chosen by the pro-user flag, and hosts it as a
 * wrap-content child. It then applies optional XML attributes to the layout's text and bar.
 * setContent and setPercent later look up the same tvContent and progressBar by id, so both
 * layouts must define those ids.
 */
package com.fenbefen.wallet.view.customviews

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import app.config.AppFlags
import app.extensions.getAppColor
import com.fenbefen.wallet.android.R

class PercentProgressHorizontalView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet
) : RelativeLayout(context, attrs) {

    init {
        initViews(context, attrs)
    }

    private fun initViews(context: Context, attrs: AttributeSet?) {
        // The root is passed as null, so the inflated view is not attached here; it gets its own
        // layout params before addView.
        val view = View.inflate(
            context, if (AppFlags.isProUser()) R.layout.view_progressbar_horizontal_pro
            else R.layout.view_progressbar_horizontal, null
        )
        view.layoutParams = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )
        addView(view)
        if (attrs != null) {
            val attributes = context.obtainStyledAttributes(
                attrs,
                R.styleable.ProgressHorizontal
            )
            // Each attribute is applied only when it is present, so the defaults passed to the
            // getters never take effect, and an absent attribute leaves the layout's own value in
            // place.
            var hasValue: Boolean = attributes.hasValue(R.styleable.ProgressHorizontal_ph_content)
            if (hasValue) view.findViewById<TextView>(R.id.tvContent)
                .setText(attributes.getString(R.styleable.ProgressHorizontal_ph_content))

            hasValue = attributes.hasValue(R.styleable.ProgressHorizontal_ph_progress)
            if (hasValue) view.findViewById<ProgressBar>(R.id.progressBar)
                .progress = attributes.getInt(R.styleable.ProgressHorizontal_ph_progress, 0)


            hasValue = attributes.hasValue(R.styleable.ProgressHorizontal_ph_contentSize)
            if (hasValue) view.findViewById<TextView>(R.id.tvContent)
                .setTextSize(
                    TypedValue.COMPLEX_UNIT_PX, attributes.getFloat(
                    R.styleable.ProgressHorizontal_ph_contentSize, 10f
                )
                )
            hasValue = attributes.hasValue(R.styleable.ProgressHorizontal_ph_contentColor)
            if (hasValue) view.findViewById<TextView>(R.id.tvContent)
                .setTextColor(
                    attributes.getColor(
                        R.styleable.ProgressHorizontal_ph_contentColor,
                        getAppColor(R.color.white)
                    )
                )
            attributes.recycle()

        }
    }

    fun setContent(content: String) {
        findViewById<TextView>(R.id.tvContent).text = content
    }


    fun setPercent(value: Int) {
        findViewById<ProgressBar>(R.id.progressBar).progress = value
    }
}
