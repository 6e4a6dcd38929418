/*
 * Shows an order's details in a centered dialog whose list uses one of two detail adapters. The
 * static show stores the order and a lending flag in the arguments and shows the dialog under a
 * fixed tag. initViews reads them back and picks LendingOrderDetailAdapter or OrderDetailAdapter.
 * onStart sizes the window once it exists.
 */
package app.orderlist

import android.graphics.Point
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import app.config.AppFlags
import app.order.lending.OrderDetailAdapter
import app.order.lending.LendingOrderDetailAdapter
import app.setup.ViewIds
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseCoroutineFragment
import com.fenbefen.wallet.model.vinex.Order

class OrderDetailDialog: BaseCoroutineFragment() {

    override fun onStart() {
        super.onStart()
        // When there is no dialog window, the method returns early and the default size stays.
        val window = getDialog()?.getWindow() ?: return

        val size = Point()
        val display = window.windowManager.defaultDisplay
        display.getSize(size)

        // Width is capped at 400dp, otherwise 85% of the screen
        val maxWidth = 400
        val marginRate = 0.85
        val ratio = requireContext().getResources().getDisplayMetrics().density
        // Example at density 2: the cap applies above 400*2/0.85 ≈ 941 px, so a 1080 px screen
        // gets 800 px and a 720 px screen gets 612 px.
        val width = if (size.x > maxWidth * ratio / marginRate) (maxWidth * ratio ).toInt() else (size.x * marginRate).toInt()

        window.setBackgroundDrawableResource(android.R.color.transparent)
        window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        window.setGravity(Gravity.CENTER)
    }

    companion object {
        private val TAG = OrderDetailDialog::class.java.name

        fun show(fragmentManager: FragmentManager, orderInfo: Order, isLending: Boolean = false) {
            // A new dialog is built only when findFragmentByTag returns null for this shared tag.
            val prev = fragmentManager.findFragmentByTag(TAG)
            if (prev == null) {
                val dialog = OrderDetailDialog()
                dialog.setCancelableOnTouchOutside(true)
                val bundle = Bundle()
                // The order is stored under the string form of Order.CREATOR, and initViews reads
                // it back with the same key.
                bundle.putParcelable(Order.CREATOR.toString(), orderInfo)
                bundle.putBoolean("IS_LENDING", isLending)
                dialog.setArguments(bundle)
                dialog.show(fragmentManager, TAG)
            }
        }
    }

    override fun initViews() {
        // Without an order in the arguments, the method returns early and the list gets no
        // adapter.
        val order: Order = arguments?.getParcelable(Order.CREATOR.toString()) ?: return
        val isLending = arguments?.getBoolean("IS_LENDING") ?: false
        // Non-pro users get vertical dividers between detail rows, while pro users get the list's
        // padding cleared.
        if (!AppFlags.isProUser()) {
            requireView().findViewById<RecyclerView>(ViewIds.rvOrderDetail).addItemDecoration(DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL))
        }else {
            requireView().findViewById<RecyclerView>(ViewIds.rvOrderDetail).setPadding(0, 0, 0,0)
        }
        requireView().findViewById<RecyclerView>(ViewIds.rvOrderDetail).adapter = if (isLending) {
            LendingOrderDetailAdapter(order)
        }else{
            OrderDetailAdapter(order)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_order_detail
    }

}
