package com.fenbefen.wallet.view.tag

import android.content.Context
import android.util.AttributeSet
import wallet.model.SeedWordTag

/** The words picked so far, in the order picked; tapping one hands it back to the listener. */
class MultiTagView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : TagFlowLayout(context, attrs) {

    interface TagChangeListener {
        fun onTagAdded(tag: SeedWordTag)
        fun onTagRemoved(tag: SeedWordTag)
    }

    private var listener: TagChangeListener? = null

    fun setTagChangeListener(listener: TagChangeListener?) {
        this.listener = listener
    }

    /** Drops the tag at index and its chip; an index out of range changes nothing. */
    fun removeTag(index: Int) {
        if (index !in tags.indices) return
        tags.removeAt(index)
        if (index < childCount) removeViewAt(index)
    }

    override fun onTagClick(tag: SeedWordTag) {
        listener?.onTagRemoved(tag)
    }
}
