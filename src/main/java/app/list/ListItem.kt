package app.list

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.jaychang.srv.SimpleCell

/**
 * A cell of a SimpleRecyclerView holding one item. Subclasses name the row layout and bind the
 * item into their holder.
 *
 * The row layout may be given by any one of layoutRes, getLayoutId(), getLayoutResource(),
 * getItemLayout(), getItemLayoutResId() or getItemLayoutId(), and the binding by any one of
 * bindView, bind, bindViewHolder, bindCell, bindItem or bindData: each hook falls back to the next,
 * so the one a cell overrides is the one used.
 */
abstract class ListItem<T, VH : BaseHolder>(item: T) : SimpleCell<T, VH>(item) {

    /** Called with the item of the row tapped. */
    fun interface CellClickListener<T> : SimpleCell.OnCellClickListener<T>

    open val layoutRes: Int get() = getLayoutId()

    open fun getLayoutId(): Int = getLayoutResource()

    open fun getLayoutResource(): Int = getItemLayout()

    open fun getItemLayout(): Int = getItemLayoutResId()

    open fun getItemLayoutResId(): Int = getItemLayoutId()

    open fun getItemLayoutId(): Int =
        throw IllegalStateException("${javaClass.name} names no row layout")

    /** Wraps the inflated row view in this cell's holder. */
    abstract fun createViewHolder(parent: ViewGroup, cellView: View): VH

    open fun bindView(holder: VH, position: Int, context: Context, payload: Any?) =
        bind(holder, position, context, payload)

    open fun bind(holder: VH, position: Int, context: Context, payload: Any?) =
        bindViewHolder(holder, position, context, payload)

    open fun bindViewHolder(holder: VH, position: Int, context: Context, payload: Any?) =
        bindCell(holder, position, context, payload)

    open fun bindCell(holder: VH, position: Int, context: Context, payload: Any?) =
        bindItem(holder, position, context, payload)

    open fun bindItem(holder: VH, position: Int, context: Context, payload: Any?) =
        bindData(holder, position, context, payload)

    open fun bindData(holder: VH, position: Int, context: Context, payload: Any?) {}

    override fun cellLayoutRes(): Int = layoutRes

    override fun onCreateViewHolder(parent: ViewGroup, cellView: View): VH =
        createViewHolder(parent, cellView)

    override fun onBindViewHolder(holder: VH, position: Int, context: Context, payload: Any?) =
        bindView(holder, position, context, payload)
}
