/*
 * Lists currencies from the shared activity view model in a vertical RecyclerView with dividers
 * and lets the user pick a default currency. A tap passes the tapped row's adapter position to
 * setDefaultCurrency and only then calls finish, so the choice is stored before the fragment
 * leaves. Long presses are ignored.
 */
package com.fenbefen.wallet.screen.exchange.drarera

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import app.drarera.CurrencyAdapter
import app.setup.ViewIds
import com.fenbefen.wallet.android.R
import recycler.RecyclerItemListener
import recycler.RecyclerItemTouchListener

class DrareRaChooseDefaultCurrencyFragment : DrareRaBaseFragment() {

    override fun getLayoutResId() = R.layout.single_recycler_view

    override fun setupViews(context: Context) {
        val recyclerView = requireView().findViewById<RecyclerView>(ViewIds.recyclerView)
        recyclerView.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        val adapter = CurrencyAdapter(activityViewModel)
        recyclerView.adapter = adapter
        // Row clicks arrive through RecyclerItemTouchListener rather than through the adapter.
        val listener = object : RecyclerItemListener {
            override fun onItemClick(view: View, position: Int) {
                activityViewModel.setDefaultCurrency(position)
                finish()
            }

            override fun onItemLongClick(view: View, position: Int) {
            }
        }
        recyclerView.addOnItemTouchListener(RecyclerItemTouchListener(context, recyclerView, listener))
    }

}
