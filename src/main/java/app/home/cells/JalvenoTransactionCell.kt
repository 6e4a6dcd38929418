/*
 * Binds a transaction to a data-binding layout chosen by the pro flag. The holder inflates its
 * binding from the cell view when it is created, and createViewHolder wraps the given view in that
 * holder. bindView then sets the transaction on the binding and flushes the pending bindings.
 */
package app.home.cells

import android.content.Context
import android.view.View
import android.view.ViewGroup

import androidx.databinding.ViewDataBinding

import app.config.AppFlags
import app.list.BaseHolder
import app.list.ListItem
import app.ui.binding.ListItemJalvenoTransactionBinding as JalvenoBinding
import app.ui.binding.ListItemJalvenoTransactionBinding

import com.fenbefen.wallet.android.R

import midas.service.jalveno.JalvenoTransaction

class JalvenoTransactionCell(item: JalvenoTransaction) : ListItem<JalvenoTransaction, JalvenoTransactionCell.TransactionHolder>(item) {

    override val layoutRes: Int
        get() = if (AppFlags.isProUser()) R.layout.list_item_jalveno_transaction_pro else R.layout.list_item_jalveno_transaction

    override fun bindView(holder: TransactionHolder, position: Int, context: Context, payload: Any?) {
        if (holder.binding is JalvenoBinding) {
            holder.binding.setTransaction(item)
        } else if (holder.binding is ListItemJalvenoTransactionBinding){
            holder.binding.setTransaction(item)
        }
        // Applies the new variable at once rather than on the next frame, so a recycled row does
        // not briefly show the previous transaction.
        holder.binding.executePendingBindings()
    }

    override fun createViewHolder(parent: ViewGroup, cellView: View): TransactionHolder {
        return TransactionHolder(cellView)
    }

    class TransactionHolder(override val containerView: View) : BaseHolder(containerView) {
        val binding: ViewDataBinding = if (AppFlags.isProUser()) JalvenoBinding.inflate(containerView) else ListItemJalvenoTransactionBinding.inflate(containerView)
    }
}
