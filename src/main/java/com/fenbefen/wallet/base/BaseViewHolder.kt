/*
 * View holder that binds an item, a click listener and the adapter position into its data binding,
 * and unbinds when recycled.
 */
package com.fenbefen.wallet.base

import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView
import adapter.ItemClickListener

abstract class BaseViewHolder<T>(private val binding: ViewDataBinding) :
    RecyclerView.ViewHolder(binding.root) {

    open fun bind(item: T?, listener: ItemClickListener<T>?) {
        // Generated binding variable ids
        binding.setVariable(3, item)
        binding.setVariable(2, listener)
        binding.setVariable(1, bindingAdapterPosition)
        // Runs the bindings now so the views are updated before RecyclerView lays out the row.
        binding.executePendingBindings()
    }

    fun setVariable(variableId: Int, value: Any?) {
        binding.setVariable(variableId, value)
    }

    open fun onRecycled() {
        binding.unbind()
    }
}
