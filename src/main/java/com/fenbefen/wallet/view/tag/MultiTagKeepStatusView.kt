package com.fenbefen.wallet.view.tag

import android.content.Context
import android.util.AttributeSet
import wallet.model.SeedWordTag

/**
 * The words to pick from. A picked word keeps its place and is only dimmed, so positions never
 * shift; tapping a word not yet picked hands it to the listener.
 */
class MultiTagKeepStatusView @JvmOverloads constructor(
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

    override fun setTags(newTags: List<SeedWordTag>) {
        super.setTags(newTags)
        tags.forEachIndexed { index, tag -> showStatus(index, tag.isSelected()) }
    }

    /** Marks the tag at index as picked. */
    fun setSelected(index: Int) {
        setStatus(index, true)
    }

    /** Makes the tag at index pickable again; it stays where it is. */
    fun removeTag(index: Int) {
        setStatus(index, false)
    }

    private fun setStatus(index: Int, selected: Boolean) {
        if (index !in tags.indices) return
        tags[index].setSelected(selected)
        showStatus(index, selected)
    }

    private fun showStatus(index: Int, selected: Boolean) {
        val chip = getChildAt(index) ?: return
        chip.alpha = if (selected) 0.3f else 1f
        chip.isEnabled = !selected
    }

    override fun onTagClick(tag: SeedWordTag) {
        if (!tag.isSelected()) listener?.onTagAdded(tag)
    }
}
