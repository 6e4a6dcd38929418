/*
 * Abstract RecyclerView adapter whose items live in an AsyncListDiffer. submitList diffs against
 * the current list off the main thread, and the AdapterListUpdateCallback then issues item-level
 * notify calls on this adapter. Binding passes the item and click listener to the holder, and
 * recycling unbinds it.
 */
package com.fenbefen.wallet.base

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.AdapterListUpdateCallback
import androidx.recyclerview.widget.AsyncDifferConfig
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import adapter.ItemClickListener

/**
 * adapter for diffing
 */
abstract class BaseListAdapter<T, VH : BaseViewHolder<T>>(
    private val listener: ItemClickListener<T>?,
    diffCallback: DiffUtil.ItemCallback<T>
) :
    RecyclerView.Adapter<VH>() {

    /**
     * Lazy, so this adapter is handed to the callback only after construction.
     */
    private val differ: Lazy<AsyncListDiffer<T>> = lazy {
        AsyncListDiffer(
            AdapterListUpdateCallback(this),
            AsyncDifferConfig.Builder(diffCallback).build()
        )
    }

    fun getItem(position: Int): T? {
        // Positions past the end give null instead of throwing.
        if (position >= itemCount) return null
        return differ.value.currentList[position]
    }

    fun getCurrentList(): List<T> {
        // Returns a copy, so callers can change it without touching the differ's list.
        val result = arrayListOf<T>()
        result.addAll(differ.value.currentList)
        return result
    }

    fun inflateBinding(parent: ViewGroup, layout: Int): ViewDataBinding {
        return DataBindingUtil.inflate<ViewDataBinding>(
            LayoutInflater.from(parent.context),
            layout,
            parent,
            false
        )
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(getItem(position), listener)
    }

    override fun getItemCount(): Int {
        return differ.value.currentList.size
    }

    override fun onViewRecycled(holder: VH) {
        super.onViewRecycled(holder)
        holder.onRecycled()
    }

    open fun submitList(list: List<T>) {
        differ.value.submitList(list)
    }
}
