package com.fenbefen.wallet.base

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.annotation.LayoutRes
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.view.dropdown.SimpleDropDown

/**
 * A pop-up list of items below an anchor view. Each row is inflated from the item layout (by
 * default a SimpleDropDown showing the item's toString()) and then passed with its item to the
 * binder. With a filter, a search box above the list keeps only the items the filter accepts for
 * the typed text. Picking a row marks it selected, calls the item listener with the row's position
 * in the full item list (also when filtered), and closes the pop-up.
 *
 * Built with DropDown.Builder (or DropDownBuilder); each builder step has several names, all
 * alike.
 */
class DropDown<T> private constructor(
    private val context: Context,
    val items: List<T>,
    private var anchor: View?,
    @LayoutRes private val itemLayout: Int,
    private val binder: ((T, View) -> Unit)?,
    private val filter: ((String, T) -> Boolean)?,
    private val listener: ((AdapterView<*>, View?, Int, Long) -> Unit)?
) {
    private var gravity = Gravity.START
    private var selectedRow = -1

    /** Positions in items of the rows shown, in order. */
    private var shown: List<Int> = items.indices.toList()

    private val adapter = RowAdapter()
    private val listView = ListView(context).apply {
        id = R.id.dropdownList
        adapter = this@DropDown.adapter
        divider = null
        setOnItemClickListener { parent, view, position, _ -> onRowClicked(parent, view, position) }
    }
    private val searchView: EditText? = filter?.let {
        EditText(context).apply {
            id = R.id.dropdownSearch
            setSingleLine()
            setHint(R.string.dropdown_search_hint)
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) = applyFilter(s?.toString().orEmpty())
            })
        }
    }
    private val popup = PopupWindow(
        LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.dropdown_background)
            searchView?.let { addView(it, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT) }
            addView(listView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        },
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
        true
    ).apply {
        // A background lets a touch outside the pop-up close it.
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        isOutsideTouchable = true
    }

    val isShowing: Boolean get() = popup.isShowing

    fun setAnchor(view: View?) {
        anchor = view
    }

    /** Gravity.START or Gravity.END: which edge of the anchor the pop-up lines up with. */
    fun setDropDownGravity(gravity: Int) {
        this.gravity = gravity
    }

    /** Marks the row at this position of the item list as the selected one. */
    fun setSelectedRow(row: Int) {
        selectedRow = row
        adapter.notifyDataSetChanged()
    }

    /** The selected item, or null before any is selected. */
    fun getItemSelectRow(): T? = items.getOrNull(selectedRow)

    /** Opens the pop-up below the anchor, with the search box (if any) cleared. */
    fun show() {
        val anchor = anchor ?: return
        if (popup.isShowing) return
        searchView?.setText("")
        applyFilter("")
        val minWidth = (MIN_WIDTH_DP * context.resources.displayMetrics.density).toInt()
        popup.width = maxOf(anchor.width, minWidth)
        popup.showAsDropDown(anchor, 0, 0, gravity)
    }

    fun dismiss() {
        if (popup.isShowing) popup.dismiss()
    }

    /** Redraws the rows (their labels may have changed) and widens the pop-up to the widest one. */
    fun autoFitWidth() {
        adapter.notifyDataSetChanged()
        var widest = (MIN_WIDTH_DP * context.resources.displayMetrics.density).toInt()
        for (position in 0 until adapter.count) {
            val row = adapter.getView(position, null, listView)
            row.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            widest = maxOf(widest, row.measuredWidth)
        }
        popup.width = maxOf(widest, anchor?.width ?: 0)
        if (popup.isShowing) popup.update(popup.width, popup.height)
    }

    private fun applyFilter(query: String) {
        val filter = filter
        shown = if (filter == null || query.isEmpty()) items.indices.toList()
        else items.indices.filter { filter(query, items[it]) }
        adapter.notifyDataSetChanged()
    }

    private fun onRowClicked(parent: AdapterView<*>, view: View?, position: Int) {
        val index = shown.getOrNull(position) ?: return
        selectedRow = index
        listener?.invoke(parent, view, index, index.toLong())
        dismiss()
    }

    private inner class RowAdapter : BaseAdapter() {
        override fun getCount() = shown.size

        override fun getItem(position: Int): T = items[shown[position]]

        override fun getItemId(position: Int) = shown[position].toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?: LayoutInflater.from(parent.context).inflate(itemLayout, parent, false)
            val item = getItem(position)
            val label = item.toString()
            when (view) {
                is SimpleDropDown -> view.setLabel(label)
                is TextView -> view.text = label
            }
            view.isActivated = shown[position] == selectedRow
            binder?.invoke(item, view)
            return view
        }
    }

    /** Collects a drop-down's items, anchor, rows, filter and item listener. */
    open class Builder<T>(private val context: Context, private val items: List<T>) {
        private var anchor: View? = null
        @LayoutRes private var itemLayout: Int = R.layout.dropdown_item
        private var binder: ((T, View) -> Unit)? = null
        private var filter: ((String, T) -> Boolean)? = null
        private var listener: ((AdapterView<*>, View?, Int, Long) -> Unit)? = null

        /** The view the pop-up opens below. */
        fun setAnchor(view: View?): Builder<T> = apply { anchor = view }
        fun anchor(view: View?) = setAnchor(view)
        fun anchorTo(view: View?) = setAnchor(view)
        fun setAnchorView(view: View?) = setAnchor(view)

        /** Rows inflated from layout, each passed with its item to binder. */
        fun setItemLayout(@LayoutRes layout: Int, binder: (T, View) -> Unit): Builder<T> = apply {
            itemLayout = layout
            this.binder = binder
        }
        fun itemLayout(@LayoutRes layout: Int, binder: (T, View) -> Unit) = setItemLayout(layout, binder)
        fun layout(@LayoutRes layout: Int, binder: (T, View) -> Unit) = setItemLayout(layout, binder)
        fun bindCell(@LayoutRes layout: Int, binder: (T, View) -> Unit) = setItemLayout(layout, binder)
        fun setCellLayout(@LayoutRes layout: Int, binder: (T, View) -> Unit) = setItemLayout(layout, binder)

        /** Default rows, each passed with its item to binder after its label is set. */
        fun setItemBinder(binder: (T, View) -> Unit): Builder<T> = apply { this.binder = binder }
        fun setItemRenderer(binder: (T, View) -> Unit) = setItemBinder(binder)

        /** Adds a search box; an item is shown when filter(typed text, item) is true. */
        fun filter(filter: (String, T) -> Boolean): Builder<T> = apply { this.filter = filter }
        fun setFilter(filter: (String, T) -> Boolean) = filter(filter)
        fun matchBy(filter: (String, T) -> Boolean) = filter(filter)
        fun matcher(filter: (String, T) -> Boolean) = filter(filter)

        /** Called with the list, the row view, the item's position in items, and that position as id. */
        fun setOnItemClickListener(listener: (AdapterView<*>, View?, Int, Long) -> Unit): Builder<T> =
            apply { this.listener = listener }
        fun onItemClick(listener: (AdapterView<*>, View?, Int, Long) -> Unit) = setOnItemClickListener(listener)
        fun setOnItemClick(listener: (AdapterView<*>, View?, Int, Long) -> Unit) = setOnItemClickListener(listener)
        fun onItemSelected(listener: (AdapterView<*>, View?, Int, Long) -> Unit) = setOnItemClickListener(listener)
        fun setOnItemSelected(listener: (AdapterView<*>, View?, Int, Long) -> Unit) = setOnItemClickListener(listener)
        fun onItemPicked(listener: (AdapterView<*>, View?, Int, Long) -> Unit) = setOnItemClickListener(listener)
        fun itemSelected(listener: (AdapterView<*>, View?, Int, Long) -> Unit) = setOnItemClickListener(listener)

        fun build(): DropDown<T> = DropDown(context, items, anchor, itemLayout, binder, filter, listener)
    }

    /** The builder under its other name. */
    class DropDownBuilder<T>(context: Context, items: List<T>) : Builder<T>(context, items)

    private companion object {
        const val MIN_WIDTH_DP = 200
    }
}
