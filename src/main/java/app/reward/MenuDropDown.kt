/*
 * Builds a dropdown menu anchored to a view, with titles and icons from resource arrays. Rows at
 * indices 0 to 2 also show an account amount formatted for the current token. Amounts come from
 * the account value read once at construction, so later account updates are not reflected. A click
 * reports the row index to the caller, then dismisses the menu.
 */
package app.reward

import android.content.Context
import android.view.View
import app.eos.delegate.CoinDetailViewModel
import app.extensions.formatWithUnit
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.DropDown
import com.fenbefen.wallet.view.dropdown.McashDropDownCell
import midas.chain.tron.model.AccountDetail
import java.math.BigInteger

class MenuDropDown(context: Context,
                   anchorView: View,
                   viewModel: CoinDetailViewModel,
                   onItemClicked: (which: Int) -> Unit) {
	private val titles = context.resources.getStringArray(R.array.mcashchain_menu_titles)
	private val drawables = context.resources.obtainTypedArray(R.array.mcashchain_menu_drawables)
	/**
	 * The resource ids are copied out so the TypedArray can be recycled in init; entries without
	 * an id fall back to the default coin icon.
	 */
	private val drawableIds = IntArray(drawables.length()) { drawables.getResourceId(it, R.drawable.ic_coindefault) }
	private var dropDown: DropDown<String>? = null

	init {
		drawables.recycle()
		// Without a loaded account, an empty AccountDetail supplies the amounts.
		val account = viewModel.account.value ?: AccountDetail()
		val token = viewModel.token
		dropDown = DropDown.Builder(context, titles.toList())
			.anchor(anchorView)
			.bindCell(R.layout.item_mcashchain_menu) { data: String, view: View ->
				val i = titles.indexOf(data)
				val amount = BigInteger.valueOf(
					when (i) {
						0 -> account.getTotalFrozen()
						1 -> account.getStakeTotal()
						2 -> account.getAllowanceAmount()
						else -> 0L
					}
				)
				(view as McashDropDownCell).bind(
					data,
					if (i < 3) amount.toBigDecimal(token.decimals).formatWithUnit(
						chain = token.chain,
						decimals = token.decimals,
					) else "",
					drawableIds[i])
			}
			.onItemClick { _, _, which, _ ->
				onItemClicked(which)
				// The callback runs before the menu closes.
				dismiss()
			}
			.build()
	}

	fun dismiss() {
		dropDown?.dismiss()
	}

	fun show() {
		dropDown?.show()
	}
}
