/*
 * Lists the exchanges of one category and posts the tapped exchange to the shared
 * `exchangeSelected` event. `newInstance` stores the category ordinal in the arguments, keyed by
 * the category class name. `onContextReady` reads that ordinal back, keeps the `Exchange` values
 * of that category in declaration order, and binds them to the recycler view.
 */
package app.exchange

import app.order.lending.ExchangeListAdapter
import android.content.Context
import android.os.Bundle
import androidx.recyclerview.widget.RecyclerView
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseFragment
import app.config.Exchange
import livedata.AppEventHub
import app.setup.ViewIds

class ExchangeListFragment : BaseFragment(){

    lateinit var type: Exchange.ExchangeCategory

    override fun getLayoutId(): Int {
        return R.layout.fragment_list_exchange_pro
    }

    override fun onContextReady(context: Context) {
        val bundle = requireArguments()
        // -1 means no ordinal was stored, which makes `category` null, so the `!!` below throws
        // unless the fragment came from `newInstance`.
        val index = bundle.getInt(Exchange.ExchangeCategory::class.java.name, -1)
        val category = if (index == -1) null else Exchange.ExchangeCategory.values()[index]
        type = category!!

        val dataList = arrayListOf<Exchange>()
        for (v in Exchange.values()) {
            if (v.category == type) dataList.add(v)
        }
        val adapter = ExchangeListAdapter(dataList) { AppEventHub.exchangeSelected.postValue(it) }
        view!!.findViewById<RecyclerView>(ViewIds.recyclerView).adapter = adapter
    }

    companion object {
        fun newInstance(type: Exchange.ExchangeCategory) =
            ExchangeListFragment().apply {
                arguments = Bundle().apply {
                    // The value is stored by ordinal, so reordering `ExchangeCategory` changes
                    // which category an index maps to.
                    putInt(Exchange.ExchangeCategory::class.java.name, type.ordinal)
                }
            }
    }
}
