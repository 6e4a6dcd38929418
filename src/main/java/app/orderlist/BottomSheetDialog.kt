/*
 * Shows a one-column list of strings in a bottom sheet, passes the picked string and its index to
 * a callback, and then dismisses the sheet. Builder collects the title, items and callback, copies
 * them onto a new dialog and shows it at once. onViewCreated then wires the adapter and applies
 * them, so the fields must be set before the view is created.
 */
package app.orderlist

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.approve.BaseBottomSheetDialog
import app.extensions.show
import app.setup.ViewIds
import com.fenbefen.wallet.android.R
import adapter.ItemClickListener

class BottomSheetDialog: BaseBottomSheetDialog() {


    private var adapter: BottomSheetAdapter? = null
    /**
     * Receives the chosen string and its row index; when it is null, a tap only dismisses the
     * sheet.
     */
    private var itemClickListener: ((String?, Int) -> Unit)? = null
    private var title: String? = null
    private var items = listOf<String>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RecyclerView>(ViewIds.rvItems).layoutManager = GridLayoutManager(view.context, 1)

        adapter = BottomSheetAdapter(object : ItemClickListener<String> {
            override fun onItemClick(item: String, position: Int) {
                itemClickListener?.invoke(item, position)
                // The chosen string and row index are passed to the listener before dismiss() is
                // called.
                dismiss()
            }
        })

        requireView().findViewById<RecyclerView>(ViewIds.rvItems).adapter= adapter

        // With an empty list the adapter gets no rows, and the sheet stays open showing at most
        // the title.
        adapter!!.setItems(items)

        // A single option is picked right away and the sheet closes
        if(items.size == 1){
            val item = items.first()
            itemClickListener?.invoke(item, 0)
            dismiss()
        }

        // The title view is made visible through show() only for a non-empty title; otherwise it
        // keeps the visibility set in the layout.
        if (!title.isNullOrEmpty()) {
            requireView().findViewById<TextView>(ViewIds.tvTitle).apply {
                text = title
                show()
            }
        }
    }

    class Builder(private val manager: FragmentManager) {
        private var title: String? = null
        private var itemClickListener: ((String?, Int) -> Unit)? = null
        private var items = listOf<String>()

        fun setItemClickListener(itemClickListener: ((String?, Int) -> Unit)): Builder {
            this.itemClickListener = itemClickListener
            return this
        }

        fun setTitle(title: String?): Builder {
            this.title = title
            return this
        }

        fun setItems(value: List<String>): Builder {
            this.items = value
            return this
        }

        /**
         * Fields are set on the new dialog before show is called, with this class's name as the tag.
         */
        fun build(): BottomSheetDialog {
            val dialog = BottomSheetDialog()
            dialog.items = items
            dialog.title = title
            dialog.itemClickListener = itemClickListener
            // The returned dialog is already being shown, so callers do not call show themselves.
            dialog.show(manager, BottomSheetDialog::class.java.name)
            return dialog
        }
    }

    override val contentLayoutId: Int get() {
        return R.layout.dialog_bottom_sheet
    }
}
