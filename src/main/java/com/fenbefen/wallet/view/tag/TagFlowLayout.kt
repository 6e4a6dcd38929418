package com.fenbefen.wallet.view.tag

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView
import com.fenbefen.wallet.android.R
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayout
import wallet.model.SeedWordTag

/**
 * Seed words as chips that wrap over as many lines as they need. Each chip is the child at the
 * tag's index, so an index into the tag list is also an index into the children.
 */
abstract class TagFlowLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FlexboxLayout(context, attrs) {

    protected val tags = ArrayList<SeedWordTag>()

    init {
        flexWrap = FlexWrap.WRAP
    }

    /** Shows these tags, in this order, in place of the earlier ones. The list is copied. */
    open fun setTags(newTags: List<SeedWordTag>) {
        val copy = ArrayList(newTags)
        tags.clear()
        tags.addAll(copy)
        super.removeAllViews()
        copy.forEach { addView(createTagView(it)) }
    }

    protected abstract fun onTagClick(tag: SeedWordTag)

    private fun createTagView(tag: SeedWordTag): TextView {
        val margin = dp(4)
        return TextView(context).apply {
            text = tag.getName()
            gravity = Gravity.CENTER
            setPadding(dp(12), dp(6), dp(12), dp(6))
            setBackgroundResource(R.drawable.bg_seed_tag)
            layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                setMargins(margin, margin, margin, margin)
            }
            setOnClickListener { onTagClick(tag) }
        }
    }

    private fun dp(value: Int): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics
    ).toInt()
}
